/*
 * Editor state; extensions read stock and photo from draft when present, otherwise from record.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryEditor(
    val dish: CulinaryDish,
    val control: CulinaryControl,
    val record: CulinaryCheck?,
    val draft: CulinaryDraft?,
    val capture: CulinaryCapturedPhoto? = null,
    val saving: Boolean = false,
    val message: Int? = null,
)
