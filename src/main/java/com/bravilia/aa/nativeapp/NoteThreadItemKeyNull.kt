package com.bravilia.aa.nativeapp

/**
 * Key function that returns null for any item, whatever its value.
 */
private object NoteThreadItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
