/*
 * Keeps a culinary history gallery's state: loaded days by date, slot time overrides, requested
 * and failed sets, offline and denied flags, and the oldest reachable day. Page numbers map to a
 * day and a slot, latest day first. withPage folds in a fetched page and returns a new copy rather
 * than changing this one.
 */
package com.bravilia.aa.nativeapp

data class CulinaryGalleryView(
    val route: CulinaryGalleryRoute,
    val days: Map<String, CulinaryHistoryDay>,
    val times: Map<CulinarySlot, String>,
    val requested: Set<String> = emptySet(),
    val failed: Set<String> = emptySet(),
    val oldest: String? = null,
    val offline: Boolean = false,
    val denied: Boolean = false,
) {
    // Slots ordered latest time first, so pages run backwards through each day
    val reversedSlots = CulinarySlot.checkpoints.sortedBy(::time).asReversed()
    /**
     * There is one block of pages per day, from route.latest back to oldest inclusive, so a
     * distance of 2 with 4 checkpoints gives 12 pages.
     */
    val pageCount: Int get() = (galleryDateDistance(route.latest, oldest ?: "1970-01-01") + 1) * CulinarySlot.checkpoints.size
    val initialPage: Int get() = pageIndex(route.initialDay, route.initialSlot)

    fun time(slot: CulinarySlot): String = times[slot] ?: slot.time

    fun pageIndex(day: String, slot: CulinarySlot): Int {
        val slots = CulinarySlot.checkpoints
        return galleryDateDistance(route.latest, day) * slots.size + reversedSlots.indexOf(slot)
    }

    /**
     * With 4 checkpoints, page 9 falls 2 days before latest, and slot(9) is reversedSlots[1].
     */
    fun day(page: Int): String = (page / CulinarySlot.checkpoints.size).let { offset ->
        shiftedCulinaryDay(route.latest, -offset)
    } ?: route.initialDay

    fun slot(page: Int): CulinarySlot = reversedSlots[page % CulinarySlot.checkpoints.size]

    fun withPage(day: String, page: CulinaryHistoryPage, cached: Boolean): CulinaryGalleryView {
        // If page.days repeats a date, associateBy keeps the last entry. In the seed merge below,
        // the loaded day's means and badges win over the seed on shared keys, and seed adjusted
        // means are dropped wherever the loaded day already has an interval mean.
        val loaded = page.days.associateBy(CulinaryHistoryDay::date).toMutableMap()
        // Merge the route's seed data into the loaded initial day
        route.seed?.let { seed ->
            loaded[route.initialDay]?.let { current ->
                loaded[route.initialDay] = current.copy(
                    checkpoints = current.checkpoints + seed.checkpoints,
                    shipments = current.shipments + seed.shipments,
                    intervalMeans = seed.intervalMeans + current.intervalMeans,
                    adjustedMeans = (seed.adjustedMeans - current.intervalMeans.keys) + current.adjustedMeans,
                    shipmentBadges = seed.shipmentBadges + current.shipmentBadges,
                )
            }
        }
        // The requested day always ends up in days, and it keeps its earlier data when the page
        // did not include it.
        loaded.putIfAbsent(day, days[day] ?: CulinaryHistoryDay(day, emptyMap(), emptyMap()))
        // Only a page with no next moves oldest: it becomes the earliest of the old value, the
        // requested day and any loaded date, compared as strings.
        return copy(
            days = days + loaded,
            oldest = if (page.next == null) minOf(oldest ?: day, day, loaded.keys.minOrNull() ?: day) else oldest,
            offline = cached,
        )
    }
}
