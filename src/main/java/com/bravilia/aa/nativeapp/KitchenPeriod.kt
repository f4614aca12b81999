/*
 * Lists the two periods, each with its JSON key and the default time used when decoding shipments.
 */
package com.bravilia.aa.nativeapp

enum class KitchenPeriod(val wire: String, val hour: String) {
    Morning("morning", "09:00"),
    Afternoon("afternoon", "14:00"),
}
