/*
 * Bundles dish, store, latest and initial day, starting slot and optional seed day.
 */
package com.bravilia.aa.nativeapp

class CulinaryGalleryRoute(
    val dish: CulinaryDish,
    val store: String,
    val latest: String,
    val initialDay: String,
    val initialSlot: CulinarySlot,
    val seed: CulinaryHistoryDay?,
)
