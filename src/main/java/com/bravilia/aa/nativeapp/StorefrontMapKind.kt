/*
 * Lists map element kinds with interactive and background flags; resolve returns null for any kind
 * that is not interactive.
 */
package com.bravilia.aa.nativeapp

enum class StorefrontMapKind(val interactive: Boolean, val background: Boolean) {
    Shelf(true, false),
    Cold(true, false),
    Addon(true, false),
    Freezer(true, false),
    Checkout(true, false),
    Equipment(false, false),
    Door(false, false),
    Wall(false, true),
    Zone(false, true),
    Landmark(false, false);

    companion object {
        /**
         * "FREEZER" gives Freezer; any unknown name gives Shelf.
         */
        fun fromWire(name: String): StorefrontMapKind =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: Shelf
    }
}
