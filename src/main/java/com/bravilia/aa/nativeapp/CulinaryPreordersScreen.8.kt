/*
 * Formats preorder quantities, builds the screen's text style and a Text wrapper using it, and
 * merges the board's rows with local drafts into one list. culinaryPreorderRows keeps every board
 * row that has no draft with the same id. It then adds each draft for the viewed day as a
 * CulinaryPreorder converted for display. The result is ordered by due time. A row whose id has a
 * draft is left out even when that draft is skipped.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode

// Quantity with three decimals and a decimal comma.
@Composable
internal fun preorderQuantity(value: BigDecimal): String =
    stringResource(R.string.culinary_quantity, value.setScale(3, RoundingMode.HALF_UP).toPlainString().replace('.', ','))

/**
 * Height accepts any Number, so a fractional value such as 18.5 becomes 18.5 sp. Centered
 * alignment with no trimming keeps the glyphs vertically centered in the full line height.
 */
fun preorderTextStyle(
    color: Color,
    size: Int,
    height: Number,
    weight: FontWeight = FontWeight.Normal,
): TextStyle =
    TextStyle(
        color = color,
        fontFamily = storefrontFont,
        fontWeight = weight,
        fontSize = size.sp,
        lineHeight = height.toFloat().sp,
        letterSpacing = 0.sp,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )

@Composable
fun PreorderText(
    label: String,
    color: Color,
    size: Int,
    height: Number,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Start,
    minLines: Int = 1,
) {
    Text(
        label,
        modifier = modifier,
        style = preorderTextStyle(color, size, height, weight),
        textAlign = align,
        minLines = minLines,
    )
}

internal fun culinaryPreorderRows(view: CulinaryPreorderView, session: Session): List<CulinaryPreorderItem> {
    val drafts = view.drafts.associateBy { it.id }
    // With no board there are no server rows, so only drafts can appear.
    val rows = view.board?.rows.orEmpty().associateBy { it.id }
    // Drafts are openable only while nothing is loading and no card action is running. Board rows
    // instead need no card action plus edit permission for the session.
    val actionsEnabled = !view.loading && view.cardAction == null
    val payloadItems = rows.values
        .filter { it.id !in drafts }
        .map { CulinaryPreorderItem(row = it, draft = null, canOpen = view.cardAction == null && it.canEdit(session)) }
        .toMutableList()
    val dueFormat = preorderDateFormat("yyyy-MM-dd HH:mm")
    val displayFormat = preorderDateFormat("dd.MM.yyyy HH:mm")
    drafts.values.forEach { draft ->
        if (draft.day != view.day) return@forEach
        // A draft is skipped when its due time or weight parses to null.
        val date = dueFormat.parse(draft.due) ?: return@forEach
        val weight = draft.weight.toBigDecimalOrNull() ?: return@forEach
        payloadItems += CulinaryPreorderItem(
            row = CulinaryPreorder(
                id = draft.id,
                product = draft.product,
                store = draft.store,
                weight = weight,
                due = displayFormat.format(date),
                cancelled = draft.cancelled,
                additionalDelivery = false,
                creator = draft.creator,
                note = draft.note.ifBlank { null },
                productId = draft.productId,
                storeCode = draft.storeCode,
                creatorId = session.profile.id,
                version = draft.version,
                dueMillis = date.time,
            ),
            draft = draft,
            canOpen = actionsEnabled,
        )
    }
    // sortedBy is stable, so on equal due times board rows stay ahead of drafts.
    return payloadItems.sortedBy { it.row.dueMillis }
}
