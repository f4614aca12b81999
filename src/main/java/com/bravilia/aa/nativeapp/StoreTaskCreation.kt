/*
 * Holds the form state for a new store task and turns it into request fields. Selections start as
 * null and the quantity is kept as raw text. complete only checks that all three picks exist,
 * while payload checks them again against the session and returns null on any failure, otherwise a
 * flat string map.
 */
package com.bravilia.aa.nativeapp

import org.json.JSONArray

data class StoreTaskCreation(
    val store: StoreSnapshot? = null,
    val product: CatalogProduct? = null,
    val executor: TaskExecutor? = null,
    val quantityText: String = "1",
    val deadline: Long? = null,
    val notes: String = "",
    val photos: List<String> = emptyList()
) {
    /**
     * Blank or non-numeric text falls back to 1: " 3 " gives 3 and "abc" gives 1, but "0" parses
     * as 0 and payload rejects it.
     */
    val quantity get() = quantityText.trim().toIntOrNull() ?: 1
    val complete get() = store != null && product != null && executor != null

    fun payload(session: Session): Map<String, String>? {
        val selectedStore = store ?: return null
        val selectedProduct = product ?: return null
        val selectedExecutor = executor ?: return null
        // A store snapshot taken under another organization or profile id makes payload return
        // null.
        val valid = selectedStore.organization == session.profile.organization &&
            selectedStore.actorId == session.profile.id &&
            quantity >= 1
        if (!valid) return null

        val fields = mutableMapOf(
            "created_by" to session.profile.id,
            "created_by_name" to session.profile.fullName,
            "stores" to JSONArray(listOf(selectedStore.code)).toString(),
            "users" to JSONArray(listOf(selectedExecutor.id)).toString(),
            "articles" to JSONArray(listOf(selectedProduct.id)).toString(),
            "title" to selectedProduct.name,
            "quantity" to quantity.toString(),
            "store_code" to selectedStore.code,
            "store_name" to selectedStore.title,
            "product_id" to selectedProduct.id,
            "product_name" to selectedProduct.name,
            "executor_id" to selectedExecutor.id,
            "executor_name" to selectedExecutor.name
        )
        deadline?.let {
            fields["deadline"] = taskCreationDate(it, "yyyy-MM-dd'T'HH:mm:ss.SSS")
        }
        // Notes that are empty or only whitespace are left out of the map.
        notes.trim().takeIf { it.isNotEmpty() }?.let { fields["notes"] = it }
        return fields
    }
}
