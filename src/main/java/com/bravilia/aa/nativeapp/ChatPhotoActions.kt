/*
 * Bundles two no-argument callbacks, pick and camera, into one value.
 */
package com.bravilia.aa.nativeapp

data class ChatPhotoActions(
    val pick: () -> Unit,
    val camera: () -> Unit
)
