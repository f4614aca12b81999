/*
 * Describes one update guide: its metadata, note, ordered steps and footer text.
 */
package com.bravilia.aa.nativeapp

internal data class UpdateGuide(
    val update: String,
    val date: String,
    val summary: String,
    val title: String,
    val note: String,
    val steps: List<UpdateStep>,
    val footer: String,
)
