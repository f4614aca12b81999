package com.bravilia.aa.nativeapp

/**
 * Holds the save and share callbacks together with the busy flag.
 */
class PhotoOutputActions(
    val busy: Boolean,
    val save: () -> Unit,
    val share: () -> Unit,
)
