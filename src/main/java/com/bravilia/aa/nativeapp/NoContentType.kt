/*
 * Content-type function that returns null for every item passed in.
 */
package com.bravilia.aa.nativeapp

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
