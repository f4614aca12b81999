/*
 * Holds the report products read from an export and whether it had rows.
 */
package com.bravilia.aa.nativeapp

data class NoSalesProductExport(
    val hasRows: Boolean,
    val reportProducts: List<NoSalesProduct>,
)
