package com.bravilia.aa.nativeapp

/**
 * Default content type for the section list: null for every item.
 */
private object SectionNullKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all sections under one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
