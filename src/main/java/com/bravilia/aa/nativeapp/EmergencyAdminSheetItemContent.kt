/*
 * Draws one row of a lazy list of readers. The invoke operator takes the reader at the given index
 * from the fixed list and passes it, with the shared home screen, model and palette, to
 * EmergencyReaderRow.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmergencyAdminSheetItemContent(
    private val items: List<EmergencyReader>,
    private val home: SessionScreen.Home,
    private val model: SessionViewModel,
    private val palette: TaskPalette
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val reader = items[index]
        EmergencyReaderRow(
            reader,
            home,
            model,
            palette,
        )
    }
}
