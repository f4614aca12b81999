/*
 * Renders one preorder as a card: product and quantity pill, store with the due time, an optional
 * note, a status pill with the optional creator, and an additional-delivery notice. The status
 * resource id is derived first from the row and its draft, then reused to pick the pill's glyph
 * and tint, so both when blocks must list the same ids.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun PreorderCard(
    item: CulinaryPreorderItem,
    colors: PreorderColors,
    dateColor: Color,
    open: () -> Unit,
) {
    val row = item.row
    val draft = item.draft
    // Order matters: cancellation wins over any draft, a Conflict draft beats a pending one, and
    // only a row with no draft counts as saved; a cancelled row with a conflicting draft therefore
    // shows cancelled.
    val status = when {
        row.cancelled -> R.string.culinary_preorder_cancelled
        draft?.status == CulinaryPreorderDraftStatus.Conflict -> R.string.culinary_preorder_conflict
        item.draft != null -> R.string.culinary_preorder_pending
        else -> R.string.culinary_preorder_saved
    }
    // The status label picks the glyph and tint of the status pill.
    val (icon, tone) = when (status) {
        R.string.culinary_preorder_cancelled -> '\uF405' to colors.secondary
        R.string.culinary_preorder_conflict -> '\uF658' to colors.error
        R.string.culinary_preorder_pending -> '\uF8C6' to colors.warning
        else -> '\uF3FE' to colors.accent
    }

    // Resolved here because stringResource is composable and cannot be called inside the plain
    // buildAnnotatedString lambda below.
    val dueText = stringResource(R.string.culinary_preorder_moscow_time, row.due)
    PreorderPanel(
        colors,
        action = if (item.canOpen) open else null,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PreorderText(
                row.product,
                colors.title,
                19,
                23.75,
                Modifier.weight(1f),
                weight = FontWeight.Bold,
            )
            PreorderPill(preorderQuantity(row.weight), colors.accent)
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            ReportGlyph('\uF4BE', colors.accent, 17)
            val location = buildAnnotatedString {
                append(row.store)
                append(" · ")
                // Only the due text takes dateColor; the store name and separator keep the
                // secondary color of the Text style.
                withStyle(SpanStyle(color = dateColor)) {
                    append(dueText)
                }
            }
            Text(
                location,
                Modifier.weight(1f),
                style = preorderTextStyle(colors.secondary, 16, 22.4),
            )
        }
        // The spacer sits inside the let so a missing note leaves no extra gap.
        row.note?.let { note ->
            Spacer(Modifier.height(10.dp))
            PreorderText(note, colors.title, 16, 22.4)
        }
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            PreorderPill(stringResource(status), tone, icon)
            row.creator?.let { creator ->
                PreorderText(creator, colors.secondary, 15, 18)
            }
        }
        // The notice is hidden for cancelled rows even when the flag is set.
        if (row.additionalDelivery && !row.cancelled) {
            Spacer(Modifier.height(10.dp))
            PreorderText(
                stringResource(R.string.culinary_preorder_additional_delivery),
                colors.warning,
                16,
                21,
                weight = FontWeight.SemiBold,
            )
        }
    }
}
