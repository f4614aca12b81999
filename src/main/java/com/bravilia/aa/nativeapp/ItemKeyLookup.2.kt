/*
 * Maps a lazy-list index to the key of the item there.
 */
package com.bravilia.aa.nativeapp

internal class ItemKeyLookup(
    private val key:(CulinaryPreorderItem)->String,
    private val items:List<CulinaryPreorderItem>,
):(Int)->String{
    override fun invoke(index:Int)=key(items[index])
}
