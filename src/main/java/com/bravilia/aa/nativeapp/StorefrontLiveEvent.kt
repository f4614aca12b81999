/*
 * Maps each live storefront event to the string name used on the wire.
 */
package com.bravilia.aa.nativeapp

internal enum class StorefrontLiveEvent(val wireName: String) {
    Locked("storefront:locked"),
    Unlocked("storefront:unlocked"),
    Summary("storefront:updated")
}
