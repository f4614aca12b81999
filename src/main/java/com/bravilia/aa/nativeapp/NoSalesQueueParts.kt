/*
 * Renders the parts of a queued draft's card and fetches an imported draft's photo. The chips read
 * only the draft. The change summary also takes the store's current row and the stored server row
 * to choose its colour. flutterPhoto finds the draft in the view model's current screen, downloads
 * its receipt photo's thumbnail into the cache directory and decodes it.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.File

// The queue's parts of a draft's card (NoSalesQueueScreen): its state, its warehouse request and
// what it changes.

@Composable
internal fun NoSalesStateChip(draft: NoSalesDraft) {
    // Any state text other than these three shows as pending, in amber.
    val (label, color) = when (draft.state) {
        "Uploaded" -> R.string.no_sales_queue_state_uploaded to Color(0xFF22C55E)
        "Conflict" -> R.string.no_sales_queue_conflict to Color(0xFFE53935)
        "Failed" -> R.string.no_sales_queue_state_error to Color(0xFFE53935)
        else -> R.string.no_sales_queue_state_pending to Color(0xFFF59E0B)
    }
    Text(stringResource(label), color = color, fontSize = 12.sp, fontFamily = storefrontFont)
}

@Composable
internal fun RequestOutcomeChip(draft: NoSalesDraft) {
    // Draws nothing when there is no quantity or the draft resets the check, so a reset draft
    // never shows a request.
    val quantity = draft.quantity?.takeUnless { draft.resetsCheck } ?: return
    Text(stringResource(R.string.no_sales_card_request_pending, quantity.toString()), color = Color(0xFF007AFF), fontSize = 12.sp, fontFamily = storefrontFont)
}

/** The draft's showcase and price tag; a reset says so. [current] is the store's current row, [server] the stored one. */
@Composable
internal fun NoSalesChangeSummary(
    draft: NoSalesDraft,
    server: NoSalesWireRow?,
    current: NoSalesWireRow?,
    strong: Color,
    muted: Color,
    session: Session,
) {
    val text = if (draft.resetsCheck) {
        stringResource(R.string.no_sales_check_reset)
    } else {
        // Showcase codes 1, 2 and 3 have their own labels, and every other code reads as absent.
        val showcase = when (draft.showcase) {
            1 -> R.string.verification_visible
            2 -> R.string.verification_mixed
            3 -> R.string.verification_hidden
            else -> R.string.verification_absent
        }
        // Only a price tag of 1 reads as correct. A 0, or any other value, reads as incorrect.
        val priceTag = if (draft.priceTag == 1) R.string.verification_correct_tag else R.string.verification_incorrect_tag
        stringResource(R.string.verification_showcase) + ": " + stringResource(showcase) + " · " +
            stringResource(R.string.verification_price_tag) + ": " + stringResource(priceTag)
    }
    // Muted when the store's current row is gone but the server still holds one. Strong otherwise,
    // including when both rows are null.
    Text(text, color = if (current == null && server != null) muted else strong, fontSize = 13.sp, fontFamily = storefrontFont)
    Text(stringResource(R.string.no_sales_queue_store, draft.store), color = muted, fontSize = 12.sp, fontFamily = storefrontFont)
}

/** An imported draft's photo, as its thumbnail from the server; null without one. */
internal suspend fun SessionViewModel.flutterPhoto(flutterImport: String): ImageBitmap? {
    // Null unless the screen now shown is the no-sales report.
    val active = mutableScreen.value as? SessionScreen.NoSales ?: return null
    val draft = active.drafts.values.firstOrNull { it.flutterImport == flutterImport } ?: return null
    val source = draft.flutterSource()?.receiptPhoto?.let { ArchivePhotoSource.catalog(it, api.baseUrl) } ?: return null
    // Each recordId has one file, so a later call for the same draft overwrites the earlier
    // thumbnail.
    val file = File(app.cacheDir, "nosales-flutter-${draft.recordId}.jpg")
    // Only an auth failure is turned into null, and other exceptions from the download reach the
    // caller. A file that cannot be decoded also gives null.
    return try {
        api.downloadCatalogPhotoThumbnail(active.home.session, source, file)
        BitmapFactory.decodeFile(file.path)?.asImageBitmap()
    } catch (_: AuthException) {
        null
    }
}
