/*
 * Ties the archive occurrence load to the screen's current selection and shows a retry notice when
 * that load has failed. observeArchiveOccurrences starts a load whenever the selection or its
 * retry counter changes, and passes back only the cached state that belongs to that selection. Its
 * retry callback bumps the counter, which reruns the effect as a forced refresh.
 * ArchiveOccurrencesNotice uses the returned state and callback and renders nothing unless the
 * state is marked failed.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun observeArchiveOccurrences(screen: SessionScreen, model: SessionViewModel): ArchiveOccurrencesUi {
    val selection = screen.archiveOccurrenceSelection()
    val cached = model.archiveOccurrences.collectAsState()
    // Keyed by selection, so a new selection restarts the counter at 0 and its first load is not
    // forced.
    val retryToken = remember(selection) { mutableIntStateOf(0) }
    LaunchedEffect(selection, retryToken.intValue) {
        // Any retry forces a fresh load instead of a cached one.
        if (selection != null) model.refreshArchiveReportOccurrences(selection, retryToken.intValue > 0)
    }
    // State cached for an older selection is hidden, so the result is null until a load for this
    // selection arrives.
    val occurrences = cached.value?.takeIf { it.selection == selection }
    val retry = remember(retryToken) { { retryToken.intValue += 1 } }
    return ArchiveOccurrencesUi(occurrences, retry)
}

@Composable
internal fun ArchiveOccurrencesNotice(occurrences: ArchiveOccurrencesUi, dark: Boolean) {
    val state = occurrences.state
    // Null state and non-failed state both render nothing.
    if (state?.failed != true) return
    TextButton(
        onClick = occurrences.retry,
        modifier = Modifier.padding(horizontal = 16.dp)
    ) {
        Text(
            text = "Не удалось загрузить даты повторных отчётов. Повторить",
            color = Color(if (dark) 0xFFFF9F0A else 0xFFFF9500),
            fontFamily = storefrontFont,
            fontSize = 12.sp
        )
    }
}
