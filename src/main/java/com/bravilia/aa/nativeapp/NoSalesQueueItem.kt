/*
 * Draws one row of a lazy list of no-sales drafts awaiting upload, as an object a lazy list can
 * call with an item scope and an index. The index picks a draft from items, and its record id
 * looks up a wire row in current for the retry button and in rows for a fallback product name.
 * Upload status comes from the screen's completed set, the active operation and the draft's state.
 * That status then picks the single tint, glyph and label shared by the text column and the status
 * column on the right.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/**
 * Every input is a constructor property that invoke reads for each index; index must be within
 * items, since items[index] throws otherwise.
 */
private class NoSalesQueueItem(
    private val items: List<NoSalesDraft>,
    private val current: Map<String, NoSalesWireRow>,
    private val dark: Boolean,
    private val screen: SessionScreen.NoSales,
    private val activeOperation: String?,
    private val surface: Color,
    private val model: SessionViewModel,
    private val rows: Map<String, NoSalesWireRow>,
    private val primary: Color,
    private val secondary: Color
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val draft = items[index]
        val row = current[draft.recordId]
        val shape = RoundedCornerShape(14.dp)
        val border = Color(if (dark) 0xFF38383A else 0xFFE5E5EA)
        // Status follows a fixed order: uploaded wins, then uploading, then failed, else pending.
        // For example, a Conflict draft whose operation equals activeOperation shows blue
        // uploading, not red.
        val uploaded = draft.recordId in screen.completedDrafts
        val uploading = !uploaded && draft.operation == activeOperation
        val conflict = draft.state == "Conflict"
        // A Conflict state counts as failed, but only when the draft is neither uploaded nor
        // uploading.
        val failed = !uploaded && !uploading && (conflict || draft.state == "Failed")
        val statusTint = when {
            uploaded -> Color(0xFF22C55E)
            uploading -> Color(0xFF3B82F6)
            failed -> Color(0xFFEF4444)
            else -> Color(0xFFF59E0B)
        }
        // Uploaded and uploading share a glyph, but the uploading glyph is never drawn because the
        // right column shows the upload indicator instead; only the label differs.
        val (glyph, statusLabel) = when {
            uploaded -> '\uf3ff' to R.string.no_sales_queue_state_uploaded
            uploading -> '\uf3ff' to R.string.no_sales_queue_state_uploading
            failed -> '\uf659' to R.string.no_sales_queue_state_error
            else -> '\uf403' to R.string.no_sales_queue_state_pending
        }
        // heightIn gives each row at least 73dp, even when its text is short.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 73.dp)
                .background(surface, shape)
                .border(0.5.dp, border, shape)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            NoSalesQueueThumbnail(draft, screen.home.session, model)
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp, end = 10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The name falls back from the imported product name, to the wire row's
                // productName in rows, to draft.product.
                Text(
                    text = draft.importedProductName ?: rows[draft.recordId]?.productName ?: draft.product,
                    color = primary,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    stringResource(R.string.no_sales_queue_store, draft.store),
                    color = secondary,
                    fontSize = 12.sp,
                    lineHeight = 15.sp,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp
                )
                // Import details appear only for drafts that are not uploaded and have a
                // flutterImport; the stock line is left out when availability is null.
                if (!uploaded && draft.flutterImport != null) {
                    draft.availability?.let {
                        Text(
                            stringResource(R.string.no_sales_stock, it.toString()),
                            color = secondary,
                            fontSize = 12.sp,
                            fontFamily = storefrontFont
                        )
                    }
                    // The import label switches to the conflict text for Conflict drafts and takes
                    // statusTint, so it is red whenever the draft counts as failed.
                    Text(
                        stringResource(
                            if (conflict) R.string.no_sales_queue_conflict
                            else R.string.no_sales_queue_flutter_import
                        ),
                        color = statusTint,
                        fontSize = 11.sp,
                        fontFamily = storefrontFont
                    )
                }
                // Retry appears only when a current wire row exists, the draft is not uploaded,
                // canEditRow allows that row, and the screen is not refreshing.
                row?.takeIf { !uploaded && canEditRow(screen, it) && !screen.refreshing }?.let { editable ->
                    val retry = remember(model, editable) {
                        RetryDraftAction(model, editable)
                    }
                    TextButton(onClick = retry) { Text(stringResource(R.string.common_retry)) }
                }
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // While uploading, the animated indicator replaces the glyph, and the label below
                // still comes from statusLabel.
                if (uploading) {
                    QueueUploadIndicator(dark)
                } else {
                    ReportGlyph(glyph, statusTint, 24, null, false)
                }
                Text(
                    stringResource(statusLabel),
                    color = statusTint,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp,
                    lineHeight = 13.sp
                )
            }
        }
    }
}
