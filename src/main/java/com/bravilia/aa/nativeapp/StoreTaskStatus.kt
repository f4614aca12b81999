package com.bravilia.aa.nativeapp

/**
 * Each status carries the string used for it on the wire.
 */
enum class StoreTaskStatus(val wire: String) { Fresh("new"), Ignored("ignored"), Active("in_progress"), Completed("completed"), Failed("failed") }
