/*
 * Immutable editor state: optional base preorder, starting input, the delivery day's board with
 * its loading flag, saving flag and integer messages.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryPreorderEditor(
    val base: CulinaryPreorder?,
    val initial: CulinaryPreorderInput,
    val deliveryDay: String,
    val deliveryBoard: CulinaryPreorderBoard?,
    val loadingDeliveryBoard: Boolean = false,
    val deliveryMessage: Int? = null,
    val saving: Boolean = false,
    val message: Int? = null
)
