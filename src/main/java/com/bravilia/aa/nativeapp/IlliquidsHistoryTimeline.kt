/*
 * Wraps a list of checks; latest returns the last one and throws when the list is empty.
 */
package com.bravilia.aa.nativeapp

data class IlliquidsHistoryTimeline(val checks: List<IlliquidsCheck>) {
    val latest: IlliquidsCheck get() = checks.last()
}
