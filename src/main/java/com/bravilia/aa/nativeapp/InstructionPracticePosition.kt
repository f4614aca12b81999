/*
 * Bundles a practice product, its store stock and the editable no-sales row.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

internal data class InstructionPracticePosition(
    val product: InstructionPracticeData.Product,
    val stock: InstructionPracticeData.Stock,
    val row: NoSalesWireRow,
)
