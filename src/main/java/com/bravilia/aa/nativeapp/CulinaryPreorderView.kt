/*
 * Immutable state of one preorder day screen.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryPreorderView(
    val day:String,
    val board:CulinaryPreorderBoard?=null,
    val loadRequest:Any?=null,
    val offline:Boolean=false,
    val message:Int?=null,
    val drafts:List<CulinaryPreorderDraft> =emptyList(),
    val editor:CulinaryPreorderEditor?=null,
    val composeProduct:String?=null,
    val cardAction:CulinaryPreorderCardAction?=null,
) {
    /**
     * Loading is true exactly while loadRequest is non-null, so clearing the request ends loading.
     */
    val loading get()=loadRequest!=null
}
