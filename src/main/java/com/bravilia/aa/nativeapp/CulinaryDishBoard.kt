/*
 * Turns a JSON report for one day and organization into an immutable board of stores, catalog
 * dishes, per-product-and-store history rows, shipment badges and summed preorders. Decoding
 * checks the header first, then stores and catalog, then records, so later steps can check ids
 * against the sets built earlier. Structural mismatches throw IOException through badBoard, while
 * negative numbers and unknown keys in optional sections are dropped instead. Scopes come from
 * records first and are widened by shipment and interval-mean entries before rows and badges are
 * built for each.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import java.math.BigDecimal
import org.json.JSONObject

/**
 * Returns Nothing, so it can sit on the right of an elvis and abort the whole decode with one
 * IOException.
 */
internal fun badBoard(): Nothing = throw IOException("Culinary dishes do not match the requested day")

data class CulinaryDishBoard(
    val day: String,
    val dishes: List<CulinaryDish>,
    val stores: List<CulinaryDishStore>,
    val times: Map<CulinarySlot, String>,
    val rows: Map<CulinaryDishScope, CulinaryHistoryDay>,
    val shipmentBadges: Map<CulinaryDishScope, Map<CulinarySlot, CulinaryShipmentBadgeData>>,
    val preorders: Map<Pair<String, CulinarySlot>, BigDecimal>,
    val historyLimit: Int,
) {
    internal companion object {
        fun decode(
            wire: JSONObject,
            day: String,
            origin: String,
            org: String,
        ): CulinaryDishBoard {
            // The report date must equal day exactly, while org_code is only checked when present:
            // a missing org_code yields null and passes, and a different one fails.
            if (wire.culinaryText("report_date") != day || wire.culinaryText("org_code")
                    ?.takeIf { it != org } != null
            ) {
                badBoard()
            }
            val stores = wire.culinaryObjects("stores").map {
                val code = it.culinaryText("code") ?: badBoard()
                CulinaryDishStore(code, it.culinaryText("title") ?: code)
            }
            val dishes = wire.culinaryObjects("catalog").map {
                val id = it.culinaryText("product_id") ?: badBoard()
                CulinaryDish(
                    id = id,
                    name = it.culinaryText("product_name") ?: id,
                    barcode = it.culinaryText("barcode"),
                    stock = null,
                )
            }
            // Collecting ids into sets exposes duplicates: two catalog entries with the same
            // product_id give a set one smaller than the list and reject the board.
            val dishIds = dishes.mapTo(HashSet()) { it.id }
            val storeCodes = stores.mapTo(HashSet()) { it.code }
            if (dishIds.size != dishes.size || storeCodes.size != stores.size)
                badBoard()
            // Insertion-ordered maps keep scopes in the order their first record appeared, and
            // slots in arrival order within a scope.
            val checkpoints = linkedMapOf<
                CulinaryDishScope,
                MutableMap<CulinarySlot, CulinaryHistoryCheckpoint>,
                >()
            // Product, date and slot are checked before the store filter, so a record for an
            // unlisted store must still be well formed before it is skipped.
            wire.culinaryObjects("records").forEach { item ->
                val store = item.culinaryText("store_code")
                    ?: badBoard()
                val product = item.culinaryText("product_id")
                    ?.takeIf { it in dishIds }
                    ?: badBoard()
                if (item.culinaryText("report_date") != day)
                    badBoard()
                val slot = CulinarySlot.checkpoints.firstOrNull {
                    it.wire == item.culinaryText("slot")
                } ?: badBoard()
                if (store !in storeCodes)
                    return@forEach
                val media = item.culinaryText("photo_url")?.let {
                    culinaryMediaPath(origin, org, it)
                }
                val preview = item.culinaryText("thumbnail_url")?.let {
                    culinaryMediaPath(origin, org, it)
                }
                // A later record for the same scope and slot replaces the earlier one; negative
                // stock becomes null rather than failing, and noDelivery needs both slot support
                // and a JSON boolean true.
                checkpoints.getOrPut(CulinaryDishScope(product, store)) {
                    linkedMapOf()
                }[slot] = CulinaryHistoryCheckpoint(
                    stock = item.culinaryStock("stock")
                        ?.takeIf { it >= BigDecimal.ZERO },
                    photo = media,
                    thumbnail = preview,
                    noDelivery = slot.supportsNoDelivery &&
                        item.opt("no_delivery") == true,
                )
            }
            val shipments = wire.optJSONObject("shipments")
            val intervalMeans = wire.optJSONObject("interval_means")
            val adjustedMeans = wire.optJSONObject("adjusted_means")
            // Shipment and interval-mean trees can add scopes that have no records, but only for
            // listed stores and catalog products; other keys are ignored silently instead of
            // throwing.
            val scopes = checkpoints.keys.toMutableSet()
            listOfNotNull(shipments, intervalMeans).forEach { tree ->
                tree.keys().asSequence()
                    .filter { it in storeCodes }
                    .forEach { store ->
                        val bucket = tree.optJSONObject(store) ?: return@forEach
                        bucket.keys().asSequence().filter { it in dishIds }
                            .forEach { product ->
                                scopes += CulinaryDishScope(product, store)
                            }
                    }
            }
            // Badges whose quantity is negative are dropped per slot, while a badge with no
            // quantity is kept.
            val freightBadges = scopes.associateWith { scope ->
                CulinarySlot.checkpoints.mapNotNull { slot ->
                    val item = shipments
                        ?.optJSONObject(scope.store)
                        ?.optJSONObject(scope.product)
                        ?.optJSONObject(slot.wire)
                        ?.let { CulinaryShipmentBadgeData.read(it, allowTrialOnly = true) }
                        ?.takeIf {
                            it.quantity == null || it.quantity >= BigDecimal.ZERO
                        } ?: return@mapNotNull null
                    slot to item
                }.toMap()
            }
            return CulinaryDishBoard(
                day = day,
                dishes = dishes,
                stores = stores,
                times = culinaryCheckpointTimes(wire),
                rows = scopes.associateWith { scope ->
                    val stocks = intervalMeans
                        ?.optJSONObject(scope.store)
                        ?.optJSONObject(scope.product)
                    // Only badges carrying a quantity feed the shipments map, so a badge without a
                    // quantity shows in shipmentBadges but not in shipments.
                    val badges = freightBadges[scope].orEmpty()
                    // Negative interval means are dropped, and this filtered map is also what
                    // culinaryAdjustedMeans receives.
                    val means = CulinarySlot.checkpoints.mapNotNull { slot ->
                        stocks?.culinaryStock(slot.wire)
                            ?.takeIf { it >= BigDecimal.ZERO }
                            ?.let { slot to it }
                    }.toMap()
                    CulinaryHistoryDay(
                        date = day,
                        checkpoints = checkpoints[scope].orEmpty(),
                        shipments = badges.mapNotNull { (slot, badge) ->
                            badge.quantity?.let { slot to it }
                        }.toMap(),
                        intervalMeans = means,
                        adjustedMeans = adjustedMeans
                            ?.optJSONObject(scope.store)
                            ?.optJSONObject(scope.product)
                            .culinaryAdjustedMeans(means),
                        shipmentBadges = badges,
                    )
                },
                shipmentBadges = freightBadges,
                preorders = buildMap {
                    // Preorders are optional and keyed by product and slot without a store;
                    // malformed or negative entries are skipped, not rejected.
                    if (wire.has("preorders")) {
                        wire.culinaryObjects("preorders").forEach { item ->
                            val product = item.culinaryText("product_id")
                                ?.takeIf { it in dishIds } ?: return@forEach
                            val slot = CulinarySlot.checkpoints.firstOrNull {
                                it.wire == item.culinaryText("slot")
                            } ?: return@forEach
                            val amount = item.culinaryStock("quantity_kg")
                                ?.takeIf { it >= BigDecimal.ZERO } ?: return@forEach
                            // Repeated entries accumulate: 1.5 and 2 for the same product and slot
                            // store 3.5.
                            val key = product to slot
                            put(key, (get(key) ?: BigDecimal.ZERO).add(amount))
                        }
                    }
                },
                historyLimit = wire.culinaryHistoryDays(),
            )
        }
    }
}
