/*
 * Pairs a map of named field values with an optional local JPEG file.
 */
package com.bravilia.aa.nativeapp

import java.io.File

data class FlutterNoSalesPending(val fields: Map<String, Any?>, val localJpeg: File?)
