/*
 * A content-type function that gives null for any item passed to it.
 */
package com.bravilia.aa.nativeapp

private object NoteForwardRecipientNullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?) = null
}
