/*
 * Composables for two kinds of card text. The private checker block shows a label line with
 * optional detail, and adds a warning-colored second line only when an exclusion value is present.
 * The public identity line turns a comma-separated barcode string into a short summary appended
 * after the article.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/// Content of the no-sales checker block: a checked line with the label (and optional detail),
/// followed by an "excluded until" line when an exclusion date is set.
@Composable
private fun NoSalesCheckerContent(
    excludedUntil: String?,
    detail: String?,
    label: String,
    textColor: Color
) {
    // The rows sit 2dp apart; when excludedUntil is null only the first row is rendered.
    Column(
        modifier = Modifier.padding(top = 3.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ReportGlyph('\uf47e', Color(0xFF22C55E).copy(alpha = 0.7f), 13)
            // Detail is joined to the label with a middle dot, so label "Checked" and detail "3
            // days" give "Checked · 3 days". One line with ellipsis means a long detail is cut off
            // rather than wrapped.
            Text(
                text = if (detail == null) label else "$label \u00b7 $detail",
                color = textColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        if (excludedUntil != null) {
            // One color drives both the glyph (at 0.8 alpha) and the text, so the two stay
            // matched.
            val warningColor = Color(0xFFEF8344)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ReportGlyph('\uf710', warningColor.copy(alpha = 0.8f), 14)
                // excludedUntil is passed unchanged as the format argument of the string resource.
                Text(
                    text = stringResource(R.string.no_sales_card_excluded_until, excludedUntil),
                    color = warningColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.sp,
                    lineHeight = 17.sp
                )
            }
        }
    }
}

/// One-line article/barcode identity: "А: <article>" plus the first barcode, and the count
/// of further barcodes when the comma-separated list holds more than one.
@Composable
fun ArchiveProductIdentity(article: String, barcode: String?, primary: Color) {
    // Null becomes an empty string, and trimming then filtering drops blank pieces. So null, ""
    // and " , " all give an empty list, and "a,,b" gives two entries.
    val barcodes = (barcode ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    // Example: "111, 222,333" gives three entries, so the suffix shows 111 followed by (+2). An
    // empty list adds nothing after the article.
    val barcodeSuffix = when (barcodes.size) {
        0 -> ""
        1 -> " \u0428: ${barcodes.first()}"
        else -> " \u0428: ${barcodes.first()} (+${barcodes.size - 1})"
    }
    // The font comes from the composition local, so it follows whatever the surrounding
    // composition provides.
    Text(
        text = "\u0410: $article$barcodeSuffix",
        color = primary.copy(alpha = 0.78f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LocalArchiveCardFont.current,
        letterSpacing = 0.sp,
        lineHeight = 16.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
