package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

// Shown only once the board has both a catalog and stores to pick from.
@Composable
private fun NewPreorderButton(
    preorders: CulinaryPreorderView,
    enabled: Boolean,
    model: SessionViewModel,
    brass: Color
) {
    val board = preorders.board ?: return
    val catalog = board.catalog
    // With no catalog or no stores the button is left out entirely rather than shown disabled.
    if (catalog.isNullOrEmpty() || board.stores.isEmpty()) return
    val newPreorderDescription = stringResource(R.string.culinary_preorder_new)
    // The outer 44dp box is the touch target and carries the description. The visible badge inside
    // is 38dp.
    Box(
        modifier = Modifier
            .size(44.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = newPreorderDescription
            }
            .clickable(enabled = enabled, role = Role.Button) {
                model.openCulinaryPreorderEditor()
            }, contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(brass, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center
        ) {
            ReportGlyph(glyph = '\uf489', color = Color.White, size = 22, bold = false)
        }
    }
}

private fun LazyListScope.preorderListItems(
    preorders: CulinaryPreorderView,
    rows: List<CulinaryPreorderItem>,
    colors: PreorderColors,
    brass: Color,
    coinActive: BigDecimal,
    lines: List<*>,
    canEdit: Boolean,
    model: SessionViewModel,
    snapWhatsappText: String,
    keyboard: MutableState<*>
) {
    // The summary always comes first, ahead of any message and the header.
    item {
        PreorderSummary(
            colors,
            brass,
            coinActive,
            lines
        )
    }
    preorders.message?.let { message ->
        item {
            PreorderMessage(
                colors,
                message
            )
        }
    }
    item { PreorderListHeader() }
    // The empty state appears only once a board exists, so nothing shows while the board is still
    // null.
    if (preorders.board != null && rows.isEmpty()) {
        item {
            EmptyPreorders(
                colors,
                canEdit,
                model
            )
        }
    }
    // Keys come from row.id, so ids must be unique across rows, since Compose rejects duplicate
    // keys in one lazy list. Stable keys keep each row's state with its id when rows reorder.
    items(
        count = rows.size,
        key = { index ->
            val item = rows[index]
            item.row.id
        },
        contentType = { null },
        itemContent = { index ->
            val item = rows[index]
            CulinaryPreorderRow(
                item = item,
                parties = preorders,
                colors = colors,
                whatsappText = snapWhatsappText,
                keyboard = keyboard
            )
        },
    )
}
