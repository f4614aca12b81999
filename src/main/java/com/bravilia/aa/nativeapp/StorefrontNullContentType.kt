/*
 * A content-type function that returns null for every input.
 */
package com.bravilia.aa.nativeapp

private object StorefrontNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
