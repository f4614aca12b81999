/*
 * Renders the queue of no-sales drafts for one session, with a status banner, a header action and
 * one card per draft. NoSalesQueueScreen works out every flag once per recomposition from the
 * SessionScreen.NoSales snapshot, the live network state and the view model's active upload. Those
 * flags choose the banner colour, the message, the retry or clear button and each card's controls.
 * Every action goes back through the SessionViewModel callbacks. QueueHeaderButton,
 * QueueUploadIndicator and NoSalesQueueThumbnail are private building blocks; the spinner reads
 * the uploadTickAlpha table at the bottom of the file.
 */
package com.bravilia.aa.nativeapp

import android.net.ConnectivityManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun NoSalesQueueScreen(screen: SessionScreen.NoSales, model: SessionViewModel) {
    val dark = artDarkTheme()
    val rowBackground = if (dark) Color(0xFF1C1C1E) else Color.White
    val strong = if (dark) Color(0xFFF2F2F7) else Color.Black
    // In light mode the muted colour uses a translucent alpha byte, so it blends with whatever is
    // behind it; in dark mode it is opaque.
    val muted = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
    val context = LocalContext.current
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    // Starts from whether a network is active when the screen is first composed, then follows
    // defaultNetworkChanges and counts any non-null network as connected. Keying on connectivity
    // restarts the collector only if the service instance changes.
    val connected by produceState(connectivity.activeNetwork != null, connectivity) {
        defaultNetworkChanges(connectivity!!).collect { value = it != null }
    }
    // Being online needs both conditions: the screen must not be flagged offline and a network
    // must be present.
    val online = !screen.offline && connected
    // The active upload counts only when it belongs to this exact session object, compared by
    // reference. Otherwise activeOperation is null and no card shows the spinner.
    val activeOperation = model.activeNoSalesUpload.collectAsStateWithLifecycle().value
        ?.takeIf { it.session === screen.home.session }?.operation
    val pending = screen.drafts.values
    // Pending drafts always come before completed ones, and each group is sorted newest checkedAt
    // first.
    val drafts = (
        pending.sortedByDescending(NoSalesDraft::checkedAt) +
            screen.completedDrafts.values.sortedByDescending(NoSalesDraft::checkedAt)
        )
    // Because && binds tighter than ||, a draft qualifies in one of two ways. It can be Pending or
    // Failed with no flutterImport, or Imported or Failed with a flutterImport. For example, a
    // single Imported draft without a flutterImport leaves this false, so the retry button is
    // hidden.
    val serverEditable = screen.recordScopedEdits && screen.canEdit && screen.store != null &&
        pending.any { draft: NoSalesDraft ->
            (draft.state == "Pending" || draft.state == "Failed") && draft.flutterImport == null ||
                screen.recordScopedEdits &&
                (draft.state == "Imported" || draft.state == "Failed") &&
                draft.flutterImport != null
        }
    // Compares each pending draft's operation with the active one, so this is true while one of
    // this screen's drafts is uploading.
    val activeDraft = pending.any { it.operation == activeOperation }
    // Conflict and Failed drafts need attention only when they are not the draft currently
    // uploading.
    val needsSync = pending.any {
        it.operation != activeOperation &&
            (it.state == "Conflict" || it.state == "Failed")
    }
    val canClear = screen.completedDrafts.isNotEmpty()
    // Pending drafts cannot be sent while record-scoped edits are off, so this state turns the
    // banner amber.
    val serverUnavailable = pending.isNotEmpty() && !screen.recordScopedEdits
    // The banner is green only when all three conditions hold; a single failed draft or a lost
    // network turns it amber.
    val bannerColor = if (online && !needsSync && !serverUnavailable) {
        Color(0xFF22C55E)
    } else {
        Color(0xFFF59E0B)
    }
    val banner = when {
        pending.isEmpty() -> R.string.no_sales_queue_none
        needsSync -> R.string.no_sales_queue_unconfirmed
        !screen.recordScopedEdits && pending.all { it.flutterImport != null } -> R.string.no_sales_queue_unconfirmed
        !online -> R.string.no_sales_queue_offline_wait
        serverUnavailable -> R.string.no_sales_queue_server_unavailable
        activeDraft -> R.string.no_sales_queue_sending
        else -> R.string.no_sales_queue_pending
    }

    Column(Modifier.fillMaxSize()) {
        NoSalesReportHeader(
            stringResource(R.string.no_sales_queue),
            '\uf8c6', null, back = model::closeNoSales, home = model::leaveNoSales,
            font = storefrontFont,
        )
        Row(
            Modifier.fillMaxWidth()
                .padding(top = 12.dp, bottom = 4.dp)
                .heightIn(min = 66.dp)
                .background(
                    Brush.linearGradient(listOf(bannerColor, bannerColor.copy(alpha = .8f))),
                    RoundedCornerShape(16.dp),
                )
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph follows connectivity only, not the banner colour, so a green-free amber
            // banner can still show the online glyph.
            ReportGlyph(if (online) '\uf89b' else '\uf89d', Color.White, 26)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    stringResource(
                        if (online) R.string.no_sales_queue_online
                        else R.string.no_sales_queue_offline,
                    ),
                    color = Color.White, fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = storefrontFont, letterSpacing = 0.sp, lineHeight = 20.sp,
                )
                // The pending count is passed as a format argument to whichever string was picked;
                // Android formatting ignores arguments that a string does not use.
                Text(
                    stringResource(banner, pending.size),
                    color = Color.White.copy(alpha = .9f), fontSize = 13.sp,
                    fontFamily = storefrontFont, letterSpacing = 0.sp, lineHeight = 16.sp,
                )
            }
            // Retry appears when edits can reach the server and either something needs sync, or
            // nothing is uploading and there is nothing to clear. Otherwise Clear appears if
            // completed drafts exist. For example, with no failures, an upload in progress and two
            // completed drafts, the button is Clear. Retry is disabled while a refresh is running.
            if (serverEditable && (needsSync || (!activeDraft && !canClear))) {
                QueueHeaderButton(
                    stringResource(
                        if (online) R.string.no_sales_queue_retry
                        else R.string.retry_connection,
                    ),
                    !screen.refreshing, model::refreshNoSales,
                )
            } else if (canClear) {
                QueueHeaderButton(
                    stringResource(R.string.no_sales_queue_clear),
                    onClick = model::clearCompletedNoSales,
                )
            }
        }
        // The message is a string resource id and is shown only when one is set.
        screen.message?.let { message ->
            Text(
                stringResource(message), color = muted,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
        // The empty state shows only when both the pending and the completed maps are empty.
        if (drafts.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ReportGlyph('\uf5cc', Color(0xFF22C55E).copy(alpha = .6f), 56)
                    Text(
                        stringResource(R.string.no_sales_queue_empty),
                        color = strong, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        fontFamily = storefrontFont, letterSpacing = 0.sp,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                    Text(
                        stringResource(R.string.no_sales_queue_no_drafts),
                        color = muted, fontSize = 13.sp,
                        fontFamily = storefrontFont, letterSpacing = 0.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        } else {
            // Rows are looked up by id. If ids repeat, associateBy keeps the last row for each id.
            val serverRows = screen.rows.associateBy(NoSalesWireRow::id)
            // Current rows are computed only when a store is known; with no store the map is
            // empty, so each summary receives null for its current row.
            val currentRows = screen.store?.let {
                NoSalesReport(screen.rows, screen.activeProducts).currentRows(it)
            }.orEmpty().associateBy(NoSalesWireRow::id)
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Cards are keyed by recordId, so a record id must not appear in both the pending
                // and the completed maps: LazyColumn rejects duplicate keys.
                items(drafts.size, key = { drafts[it].recordId }) { index ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = rowBackground),
                        modifier = Modifier.padding(horizontal = 2.dp),
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            NoSalesQueueThumbnail(drafts[index], screen.home.session, model)
                            Column(
                                Modifier.padding(start = 14.dp).weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Prefers the server's product name and falls back to the name
                                    // stored in the draft when the server has no row for that
                                    // record.
                                    Text(
                                        serverRows[drafts[index].recordId]?.productName ?: drafts[index].product,
                                        modifier = Modifier.weight(1f),
                                        color = strong, fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = storefrontFont, lineHeight = 19.sp,
                                    )
                                }
                                RequestOutcomeChip(drafts[index])
                                NoSalesStateChip(drafts[index])
                                // The card's lower part takes one of three forms: a spinner for
                                // the uploading draft, retry actions for a Conflict or Failed
                                // draft, or the change summary for every other case.
                                if (drafts[index].operation == activeOperation) {
                                    QueueUploadIndicator(dark)
                                } else if ((
                                        drafts[index].state == "Conflict" ||
                                        drafts[index].state == "Failed"
                                    ) && !screen.refreshing &&
                                    (screen.recordScopedEdits || drafts[index].flutterImport != null)
                                ) {
                                    Row(
                                        Modifier.fillMaxWidth().padding(top = 2.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        // Retry starts the same screen-wide refresh as the header
                                        // button, not a resend of this single draft.
                                        Text(
                                            stringResource(R.string.retry),
                                            modifier = Modifier.clickable(
                                                onClick = model::refreshNoSales,
                                            ).padding(vertical = 4.dp),
                                            color = Color(0xFFE53935),
                                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                            fontFamily = storefrontFont, lineHeight = 16.sp,
                                        )
                                        // Edit and discard are offered only to users who can edit.
                                        // The thin boxes are vertical dividers between the links.
                                        if (screen.canEdit) {
                                            Box(
                                                Modifier.size(width = 1.dp, height = 18.dp)
                                                    .background(strong.copy(alpha = .24f)),
                                            )
                                            Text(
                                                stringResource(R.string.edit),
                                                modifier = Modifier.clickable {
                                                    model.editNoSalesRequest(drafts[index])
                                                }.padding(vertical = 4.dp),
                                                color = Color(0xFF00BD6C),
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                fontFamily = storefrontFont,
                                                lineHeight = 16.sp,
                                            )
                                            Box(
                                                Modifier.size(width = 1.dp, height = 18.dp)
                                                    .background(strong.copy(alpha = .24f)),
                                            )
                                            Text(
                                                stringResource(R.string.no_sales_discard),
                                                modifier = Modifier.clickable {
                                                    model.removeNoSalesDraft(drafts[index])
                                                }.padding(vertical = 4.dp),
                                                color = muted,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                fontFamily = storefrontFont,
                                                lineHeight = 16.sp,
                                            )
                                        }
                                    }
                                } else {
                                    // The summary receives both the server row and the row derived
                                    // from the store; either can be null when no row with that id
                                    // exists.
                                    NoSalesChangeSummary(
                                            drafts[index], serverRows[drafts[index].recordId],
                                            currentRows[drafts[index].recordId], strong, muted,
                                            screen.home.session,
                                        )
                                    // This edit link appears only for states other than Pending
                                    // and Imported, and under the same editability rule as the
                                    // retry row.
                                    if (screen.canEdit &&
                                        (screen.recordScopedEdits || drafts[index].flutterImport != null) &&
                                        drafts[index].state !in setOf("Pending", "Imported")) {
                                        Text(
                                            stringResource(R.string.edit),
                                            modifier = Modifier.clickable {
                                                model.editNoSalesRequest(drafts[index])
                                            }.padding(vertical = 4.dp),
                                            color = muted, fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            fontFamily = storefrontFont, lineHeight = 16.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A translucent white pill meant to sit on the coloured banner. When disabled it only ignores
 * clicks; it looks the same as when enabled.
 */
@Composable
private fun QueueHeaderButton(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        Modifier.heightIn(min = 32.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = .25f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label, color = Color.White, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont,
            letterSpacing = 0.sp, lineHeight = 16.sp,
        )
    }
}

/**
 * Draws a rotating-tick activity spinner. One tick per uploadTickAlpha entry is spaced evenly
 * around the centre, and the brightness pattern moves one tick forward for each step of the
 * animated counter.
 */
@Composable
private fun QueueUploadIndicator(dark: Boolean) {
    val transition = rememberInfiniteTransition(label = "No sales upload")
    // The counter runs linearly from 0 to the tick count every second. toInt() turns it into a
    // step from 0 to 8, and at 8 the modulo below maps it back to step 0.
    val tick = transition.animateFloat(
        0f, uploadTickAlpha.size.toFloat(),
        infiniteRepeatable(tween(1_000, easing = LinearEasing)),
        label = "Tick",
    )
    val color = Color(if (dark) 0xFFEBEBF5 else 0xFF3C3C44)
    Canvas(Modifier.size(22.dp)) {
        // length is the canvas radius and ticks is a tick's half-width. On 22dp that gives an 11dp
        // radius and ticks 2.2dp wide and about 7.3dp long, running inward from the edge.
        val length = size.width / 2f
        val ticks = length / 10
        val start = tick.value.toInt()
        uploadTickAlpha.indices.forEach { index ->
            val alpha = uploadTickAlpha[
                (index - start + uploadTickAlpha.size) % uploadTickAlpha.size,
            ]
            // Each tick is rotated by its own share of a full turn: 45 degrees for the eight
            // entries.
            rotate(index * 360f / uploadTickAlpha.size, pivot = center) {
                drawRoundRect(
                    color = color.copy(alpha = alpha / 255f),
                    topLeft = center + Offset(-ticks, -length),
                    size = Size(2f * ticks, length * 2f / 3f),
                    cornerRadius = CornerRadius(ticks),
                )
            }
        }
    }
}

/**
 * Shows a 48dp rounded thumbnail: the stored photo for drafts with a flutterImport, and a
 * placeholder glyph for every other draft or while loading.
 */
@Composable
private fun NoSalesQueueThumbnail(
    draft: NoSalesDraft,
    session: Session,
    model: SessionViewModel,
) {
    // The photo load runs on the IO dispatcher and restarts whenever the session or draft changes.
    // Drafts without a flutterImport never load, so their value stays null.
    val photo = produceState<ImageBitmap?>(null, session, draft) {
        if (draft.flutterImport != null) {
            value = withContext(Dispatchers.IO) { model.flutterPhoto(draft.flutterImport) }
        }
    }.value
    val modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp))
    // A null photo, whether still loading, not available or never requested, falls back to the
    // grey placeholder.
    if (photo == null) {
        Box(
            modifier.background(Color(0xFF8E8E93).copy(alpha = .15f)),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph('\uf638', Color(0xFF8E8E93), 22)
        }
    } else {
        // Crop fills the square frame and trims whatever overflows, instead of letterboxing.
        Image(
            photo, stringResource(R.string.no_sales_queue_flutter_photo),
            modifier, contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Alpha values on a 0 to 255 scale, one per spinner tick. The list size sets both the number of
 * ticks and the steps per one-second cycle: four dim ticks followed by four that brighten toward
 * the leading tick.
 */
private val uploadTickAlpha = listOf(47, 47, 47, 47, 72, 97, 122, 147)
