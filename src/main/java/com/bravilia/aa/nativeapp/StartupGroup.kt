/*
 * Bundles a title and a one-character glyph with startup destinations.
 */
package com.bravilia.aa.nativeapp

internal data class StartupGroup(val title: String, val glyph: Char, val screens: List<MobileStartupDestination>)
