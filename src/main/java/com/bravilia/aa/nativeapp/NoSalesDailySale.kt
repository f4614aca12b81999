/*
 * Room entity for one product's sold quantity on one day in a store and scope.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Entity
import androidx.room.Index

/**
 * The second index leads with scope and productId to serve lookups of one product across stores.
 */
@Entity(
    tableName = "no_sales_daily_sale",
    primaryKeys = ["scope", "store", "day", "productId"],
    indices = [Index(value = ["scope", "productId", "store", "day"])]
)
/**
 * One row per scope, store, day and product.
 */
data class NoSalesDailySale(
    val scope: String,
    val store: String,
    val day: String,
    val productId: String,
    val quantity: Double
)
