/*
 * Content-type function that returns null for any item.
 */
package com.bravilia.aa.nativeapp

internal object NullContentType:(Any?)->Nothing?{
    override fun invoke(itemType:Any?):Nothing?=null
}
