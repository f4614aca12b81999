package com.bravilia.aa.nativeapp

// Default content type of the store list: every item gets the same (null) type.
internal object ArchiveFilterBarNoKey : (Any?) -> Any? {
    /**
     * Returns null for every input, a null item included, so the argument is never read.
     */
    override fun invoke(item: Any?): Any? = null
}
