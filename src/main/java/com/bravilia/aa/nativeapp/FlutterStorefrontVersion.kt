/*
 * Pairs a rebuilt storefront version with its photo alias-to-file map.
 */
package com.bravilia.aa.nativeapp

import java.io.File

data class FlutterStorefrontVersion(
    val version: StorefrontLocalVersion,
    val photos: Map<String, File>,
)
