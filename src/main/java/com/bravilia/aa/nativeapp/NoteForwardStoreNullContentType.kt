/*
 * A content-type function that returns null for any item given.
 */
package com.bravilia.aa.nativeapp

private object NoteForwardStoreNullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?) = null
}
