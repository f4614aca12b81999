/*
 * Renders one row of a lazy list of culinary photo checks: a square thumbnail or placeholder
 * glyph, the capture time with an optional author and stock line, and a glyph for pending or
 * confirmed status. The class is built once with the shared list, session, offline flag, view
 * model and colours, then called like a function for each list index. Tapping a row hands the
 * check's entry to the view model, but only when the check has a remote or local photo.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date

/**
 * Pixel edge requested from culinaryPhotoThumbnail; the bitmap is then cropped to fill the 58.dp
 * box, whatever its size.
 */
private const val culinaryPhotoThumbnailPx = 180

internal class CulinaryPhotoItem(
    private val items: List<CulinaryCheck>,
    private val session: Session,
    private val offline: Boolean,
    private val model: SessionViewModel,
    private val accent: Color,
    private val ink: Color,
    private val dim: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val check = items[index]
        // A missing capture time gives an empty string, so the time Text still takes its place,
        // blank.
        val time = check.capturedAt?.let { culinaryDateFormat("HH:mm").format(Date(it)) }.orEmpty()
        val stock = check.stock?.let {
            // stripTrailingZeros then toPlainString turns 2.500 into "2.5" and 10.00 into "10",
            // not "1E+1".
            stringResource(R.string.culinary_day_photo_stock, it.stripTrailingZeros().toPlainString())
        }
        val subtitle = listOfNotNull(check.author, stock).joinToString(" · ")
        val status = stringResource(
            if (check.pending) R.string.culinary_day_photo_pending
            else R.string.culinary_day_photo_confirmed,
        )
        val thumbnail = culinaryPhotoThumbnail(
            session = session,
            local = check.localPhoto,
            original = check.photo,
            thumbnail = check.thumbnail,
            offline = offline,
            edge = culinaryPhotoThumbnailPx,
            model = model,
        )
        // A null entry throws IllegalStateException while composing, even when the row would not
        // be clickable.
        val entry = checkNotNull(check.entry)
        // Only check.photo and check.localPhoto count; check.thumbnail alone does not enable the
        // click.
        val hasPhoto = check.photo != null || check.localPhoto != null

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = hasPhoto,
                    role = Role.Button,
                    onClick = { model.openCulinaryPhoto(entry) },
                )
                .padding(start = 16.dp, top = 7.dp, end = 24.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(58.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (thumbnail == null) {
                    ReportGlyph(symbol = '\uf767', color = accent, size = 21)
                } else {
                    Image(
                        bitmap = thumbnail,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.matchParentSize(),
                    )
                }
            }
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
            ) {
                Text(time, color = ink, fontSize = 18.sp, letterSpacing = 0.sp)
                if (subtitle.isNotEmpty()) {
                    Text(subtitle, color = dim, fontSize = 14.sp, letterSpacing = 0.sp)
                }
            }
            // The status glyph carries the pending or confirmed text for accessibility, while the
            // thumbnail image has no description.
            Box(
                Modifier
                    .size(24.dp)
                    .semantics { contentDescription = status },
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph(
                    symbol = if (check.pending) '\uf8c6' else '\uf3ff',
                    color = accent,
                    size = 24,
                )
            }
        }
    }
}
