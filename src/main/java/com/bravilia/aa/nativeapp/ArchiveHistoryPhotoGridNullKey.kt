/*
 * Returns null for every input, whatever value it is given.
 */
package com.bravilia.aa.nativeapp

internal object ArchiveHistoryPhotoGridNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
