/*
 * Pairs a check value of any type with optional JSON values.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class ArchivePositionSnapshot<T>(
	val check: T,
	val values: JSONObject? = null,
)
