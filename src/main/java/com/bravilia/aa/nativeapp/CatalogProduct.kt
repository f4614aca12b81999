/*
 * Builds an immutable catalog product from a loosely typed row map and fails with IOException when
 * the id or name is missing or the active flag is unreadable. Sort and search fields are derived
 * from the name, barcode and sku, and three numeric columns are filled only when the caller asks
 * for them.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException

data class CatalogProduct(
    val scope: String,
    val id: String,
    val name: String,
    val barcode: String,
    val sku: String?,
    val category: String?,
    val subgroup1: String?,
    val subgroup2: String?,
    val unit: String?,
    val imageUrl: String?,
    val version: Long?,
    val active: Boolean,
    val sortName: String,
    val searchText: String,
    val exactBarcodes: String,
    val basePrice: Double? = null,
    val manager: String? = null,
    val baseQuantity: Double? = null,
    val description: String? = null,
    val cluster: String? = null,
    val baseMinimum: Double? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val lastModifiedBy: String? = null
) {
    companion object {
        fun fromRow(scope: String, row: Map<String, Any?>, includeBasePrice: Boolean = false, includeBaseQuantity: Boolean = false, includeBaseMinimum: Boolean = false): CatalogProduct {
            val productId = row.productText("id") ?: throw IOException("Missing product id")
            val productName = row.productText("name") ?: throw IOException("Missing product name")
            // A missing barcode becomes an empty string, so the derived search and barcode fields
            // can still be built.
            val barcode = row.productText("barcode").orEmpty()
            val sku = row.productText("sku")
            // A missing is_active counts as active
            val active = when (row["is_active"]) {
                // Matching uses equality, so the boxed Int and Long forms are both listed; a value
                // such as "yes" or 2 throws.
                null, true, 1, 1L, "1", "true" -> true
                false, 0, 0L, "0", "false" -> false
                else -> throw IOException("Invalid product is_active")
            }
            return CatalogProduct(
                scope = scope,
                id = productId,
                name = productName,
                barcode = barcode,
                sku = sku,
                category = row.productText("category"),
                subgroup1 = row.productText("subgroup1"),
                subgroup2 = row.productText("subgroup2"),
                unit = row.productText("unit"),
                imageUrl = row.productText("image_url"),
                version = row.productText("version")?.toLongOrNull(),
                active = active,
                sortName = productName,
                searchText = listOf(productName, barcode, sku.orEmpty()).joinToString(" ").lowercase(),
                // Trimmed barcodes, wrapped in commas on both sides
                exactBarcodes = barcode.split(',').map { it.trim() }.joinToString(",", prefix = ",", postfix = ","),
                basePrice = if (includeBasePrice) row.productText("price")?.replace(',', '.')?.toDoubleOrNull()?.takeIf(Double::isFinite) else null,
                manager = row.productText("manager"),
                baseQuantity = if (includeBaseQuantity) row.productText("quantity")?.replace(',', '.')?.toDoubleOrNull()?.takeIf(Double::isFinite) else null,
                description = row["description"]?.toString(),
                cluster = row["cluster"]?.toString(),
                baseMinimum = row.productText("min_quantity")?.replace(',', '.')?.toDoubleOrNull()?.takeIf { includeBaseMinimum && it.isFinite() },
                createdAt = row.productText("created_at"),
                updatedAt = row.productText("updated_at"),
                lastModifiedBy = row["last_modified_by"]?.toString(),
            )
        }
    }
}

