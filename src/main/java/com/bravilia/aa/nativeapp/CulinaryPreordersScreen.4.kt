package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

// List items for the preorder summary, the warning and the empty state,
// and the callbacks for the preorder card actions.

private fun LazyListScope.culinaryPreorderSummaryItem(
    colors: PreorderColors,
    color: Color,
    total: BigDecimal?,
    preorders: List<CulinaryPreorder>,
) {
    item {
        PreorderPanel(colors, color.copy(alpha = 0.06f)) {
            Box(Modifier.fillMaxWidth().heightIn(min = 47.5.dp), contentAlignment = Alignment.CenterStart) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), itemVerticalAlignment = Alignment.CenterVertically, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    PreorderIconBadge(color, 45)
                    Column {
                        PreorderText(stringResource(R.string.culinary_preorders_selected_day), colors.secondary, 16, 19)
                        Spacer(Modifier.height(4.dp))
                        PreorderText(stringResource(R.string.culinary_preorder_count, preorders.size), colors.title, 20, 24, weight = FontWeight.Bold)
                    }
                    // total must be non-null whenever this item is added, because the !! throws on
                    // null. The count above comes from preorders.size, not from total.
                    PreorderText(preorderQuantity(total!!), color, 21, 25, weight = FontWeight.Bold)
                }
            }
        }
    }
}

private fun LazyListScope.culinaryPreorderWarningItem(
    colors: PreorderColors,
    warning: Int,
) {
    item {
        // The spacer sits inside the item, so the gap scrolls with the warning panel.
        Spacer(Modifier.height(12.dp))
        // The tint is a fixed color, not taken from colors, at 6% alpha.
        PreorderPanel(colors, Color(0xFFFF9500).copy(alpha = 0.06f)) {
            PreorderText(stringResource(warning), colors.warning, 16, 22.4)
        }
    }
}

private fun LazyListScope.culinaryPreorderEmptyItem(
    colors: PreorderColors,
    canEdit: Boolean,
    model: SessionViewModel,
) {
    // The editor opens with no row id here, unlike the edit action, which passes item.row.id and
    // the selected type.
    item { EmptyPreorders(colors, canEdit) { model.openCulinaryPreorderEditor() } }
}

private fun culinaryPreorderDiscardAction(
    model: SessionViewModel,
    draft: CulinaryPreorderDraft,
    prepareEdit: () -> Unit,
) {
    // prepareEdit always runs before the discard is sent to the model.
    prepareEdit()
    model.applyCulinaryPreorderCardAction(
        CulinaryPreorderCardAction.Discard(draft.id, draft.operation),
    )
}

private fun culinaryPreorderEditAction(
    model: SessionViewModel,
    item: CulinaryPreorderItem,
    selectedTypeId: Int,
    prepareEdit: () -> Unit,
) {
    prepareEdit()
    model.openCulinaryPreorderEditor(item.row.id, selectedTypeId)
}

private fun culinaryPreorderCancelAction(
    model: SessionViewModel,
    item: CulinaryPreorderItem,
    selectedTypeId: Int,
    prepareEdit: () -> Unit,
) {
    // As with the other card actions, prepareEdit runs before the model is told to cancel.
    prepareEdit()
    model.applyCulinaryPreorderCardAction(
        CulinaryPreorderCardAction.Cancel(
            item.row.id,
            selectedTypeId,
        ),
    )
}
