package com.bravilia.aa.nativeapp

import java.io.File

/**
 * Pairs a produced archive file with its MIME type string.
 */
data class ArchiveOutput(val file: File, val mime: String)
