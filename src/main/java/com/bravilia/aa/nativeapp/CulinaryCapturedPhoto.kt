/*
 * Records a captured photo's id with its capturedAt timestamp.
 */
package com.bravilia.aa.nativeapp

data class CulinaryCapturedPhoto(
    val id: String,
    val capturedAt: Long,
)
