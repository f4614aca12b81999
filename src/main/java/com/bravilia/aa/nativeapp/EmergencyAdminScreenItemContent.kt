/*
 * Draws one row of a lazy list of admin entries. The invoke operator looks up the entry at the
 * given index and draws it with EmergencyAdminEntryContent, inside a text style that changes only
 * the font family and letter spacing. The class holds the shared state holders, coroutine scope,
 * model and session, so every row it draws gets the same references and only passes them on.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class EmergencyAdminScreenItemContent(
    private val items: List<EmergencyAdminEntry>,
    private val dark: Boolean,
    private val palette: TaskPalette,
    private val errorState: MutableState<String?>,
    private val panelState: MutableState<EmergencyAdminPanel?>,
    private val writingState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val model: SessionViewModel,
    private val session: Session,
    private val entriesState: MutableState<List<EmergencyAdminEntry>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is read from the list captured when this object was built, not from
        // entriesState, so it must lie within items or the lookup throws.
        val entry = items[index]
        // Copying the current style keeps its size, color and weight, while this row gets the
        // default font family and zero letter spacing.
        ProvideTextStyle(
            LocalTextStyle.current.copy(
                fontFamily = FontFamily.Default,
                letterSpacing = 0.sp,
            ),
            content = {
                EmergencyAdminEntryContent(
                    entry = entry,
                    dark = dark,
                    palette = palette,
                    errorState = errorState,
                    panelState = panelState,
                    writingState = writingState,
                    loadingState = loadingState,
                    coroutineScope = coroutineScope,
                    model = model,
                    session = session,
                    entriesState = entriesState,
                )
            },
        )
    }
}
