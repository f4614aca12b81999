/*
 * Draws one entry of the weight-change history as a panel of up to four text lines. They show the
 * dish and period hour, the old and new weight, the status with its time and decider, and the
 * proposer when known.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** One weight change of the history sheet. */
@Composable
internal fun HistoryRow(
    item: KitchenWeightChange,
    colors: KitchenColors,
) {
    Column(Modifier.fillMaxWidth().kitchenPanel(colors).padding(12.dp)) {
        Text(stringResource(R.string.kitchen_weight_history_dish, item.name, item.period.hour), color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
        // kitchenWeightLabel formats both BigDecimal weights for the previous-to-proposed line.
        Text(stringResource(R.string.kitchen_weight_history_delta, kitchenWeightLabel(item.previous), kitchenWeightLabel(item.proposed)), color = colors.ink, fontSize = 16.sp, lineHeight = 19.sp)
        // listOfNotNull drops a missing time or decider. With both null, only the status title
        // shows, with no stray separator.
        Text(listOfNotNull(stringResource(item.status.title), item.time, item.decider).joinToString(" · "), color = colors.ink, fontSize = 16.sp, lineHeight = 19.sp)
        // The proposer line is left out entirely when proposer is null.
        item.proposer?.let { Text(stringResource(R.string.kitchen_weight_proposer, it), color = colors.ink, fontSize = 16.sp, lineHeight = 19.sp) }
    }
}
