package com.bravilia.aa.nativeapp

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "no_sales_daily_sales",
    primaryKeys = ["quoteViewId", "store", "day", "productId"],
    indices = [Index(value = ["quoteViewId", "productId"])]
)
/**
 * Stored as quoteViewId, which the queries filter on; one row per scope, store, day and product.
 */
data class NoSalesDailySale(
    @ColumnInfo(name = "quoteViewId")
    val scope: String,
    val store: String,
    val day: String,
    val productId: String,
    val quantity: Double
)
