/*
 * Shows a dialog that edits a signed percent and a number of days for each slot of one dish in one
 * store. Selections live in a state map keyed by slot and are seeded from each period's rule. Each
 * recomposition turns the map into changes, and Apply hands only those to saveCulinaryMeans;
 * closing goes through closeCulinaryMeanEditor.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The means of one dish in one store per slot ([SessionScreen.Culinary.meanEditor]): a percent and days to apply. */
@Composable
internal fun CulinaryMeanEditorDialog(editor: CulinaryMeanEditor, model: SessionViewModel) {
    val board = editor.board
    // Keyed by board, so a new board reseeds every pick and discards unsaved taps.
    val picks = remember(board) {
        mutableStateMapOf<CulinarySlot, MeanSelection>().apply {
            board?.periods?.forEach { (slot, period) ->
                val rule = period.rule
                // A slot with no rule starts at 1 day, no percent and the plus side; a rule of -10
                // starts on the minus side.
                put(slot, MeanSelection("", rule?.days ?: 1, rule?.percent, (rule?.percent ?: 0) >= 0, false, rule?.days ?: 1))
            }
        }
    }
    // Only slots whose change returns non-null count. A null board gives an empty map, which keeps
    // Apply disabled, as busy does too.
    val changes = board?.periods?.mapNotNull { (slot, period) -> picks[slot]?.change(period.rule)?.let { slot to it } }?.toMap().orEmpty()
    AlertDialog(
        onDismissRequest = model::closeCulinaryMeanEditor,
        title = { Text("${editor.dish.name} · ${editor.store.orEmpty()}") },
        text = {
            Column {
                if (editor.busy) CircularProgressIndicator()
                // error is a string resource id.
                editor.error?.let { Text(stringResource(it)) }
                // Slots without a pick are skipped.
                board?.periods?.forEach { (slot, period) ->
                    val pick = picks[slot] ?: return@forEach
                    Text(slot.time, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    period.current?.let { Text(stringResource(R.string.culinary_history_mean, culinaryWeight(it))) }
                    Row {
                        // Switching to plus makes the percent positive and leaves a null percent
                        // null: -10 becomes 10.
                        FilterChip(pick.increase, { picks[slot] = pick.copy(increase = true, percent = pick.percent?.let { kotlin.math.abs(it) }) }, { Text("+") })
                        FilterChip(!pick.increase, { picks[slot] = pick.copy(increase = false, percent = pick.percent?.let { -kotlin.math.abs(it) }) }, { Text("−") })
                    }
                    Row {
                        culinaryMeanPercentages.forEach { value ->
                            val signed = if (pick.increase) value else -value
                            // On the minus side the 10 chip means -10, and it is selected only
                            // when the pick holds -10.
                            FilterChip(pick.percent == signed, { picks[slot] = pick.copy(percent = signed) }, { Text("$value%") })
                        }
                    }
                    Row {
                        culinaryMeanDurations.forEach { value ->
                            FilterChip(pick.days == value, { picks[slot] = pick.copy(days = value) }, { Text("$value") })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton({ model.saveCulinaryMeans(changes) }, enabled = !editor.busy && changes.isNotEmpty()) {
                Text(stringResource(R.string.culinary_mean_apply))
            }
        },
        dismissButton = { TextButton(model::closeCulinaryMeanEditor) { Text(stringResource(R.string.close)) } },
    )
}
