/*
 * Maps a lazy-list index to the content type of the item there.
 */
package com.bravilia.aa.nativeapp

internal class ItemContentTypeLookup(
    private val contentType:(CulinaryPreorderItem)->Any?,
    private val items:List<CulinaryPreorderItem>,
):(Int)->Any?{
    override fun invoke(index:Int)=contentType(items[index])
}
