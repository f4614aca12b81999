/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.bravilia.aa.nativeapp

private object NoteForwardNullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?) = null
}
