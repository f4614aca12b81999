/*
 * Immutable value record for one culinary preorder draft, holding its store, product, day and due
 * data plus a sync status, optional failure message and queue order.
 */
package com.bravilia.aa.nativeapp

/**
 * Status defaults to Local, and failureMessage and flutterQueueOrder default to null; since every
 * field is val, changes are made through copy().
 */
data class CulinaryPreorderDraft(val scope: String, val id: String, val operation: String, val version: Int, val sourceDay: String, val day: String, val storeCode: String, val store: String, val productId: String, val product: String, val due: String, val weight: String, val note: String, val creator: String, val cancelled: Boolean, val status: CulinaryPreorderDraftStatus = CulinaryPreorderDraftStatus.Local, val failureMessage: String? = null, val flutterQueueOrder: Long? = null)
