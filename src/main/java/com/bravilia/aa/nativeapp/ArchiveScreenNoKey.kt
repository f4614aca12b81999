package com.bravilia.aa.nativeapp

// Default content type of the report group list: every item gets the same (null) type.
internal object ArchiveScreenNoKey : (Any?) -> Any? {
    /**
     * Returns null for any input, including null, without reading the argument.
     */
    override fun invoke(item: Any?): Any? = null
}
