/*
 * A content-type function that ignores its item and always returns null.
 */
package com.bravilia.aa.nativeapp

private object ItemsNoContentType : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
