package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONObject
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * Passing fontFamily overrides the font the surrounding text style would give.
 */
internal val ReportHistoryCheckPopupRetryText: @Composable RowScope.() -> Unit = {
    Text("Повторить", fontFamily = storefrontFont)
}

/**
 * Falls back to storefrontFont. The check popup provides archiveCheckFont for everything inside
 * its card.
 */
val LocalArchiveCardFont = staticCompositionLocalOf { storefrontFont }
internal val archiveCheckFont = FontFamily(Font(R.font.montserrat_regular))

/**
 * Glyph and value are read as one description, "label value", so screen readers skip the glyph.
 */
@Composable
private fun ArchiveHistoricalMetric(
    glyph: Char,
    label: String,
    value: String,
    color: Color,
) = Row(
    Modifier.clearAndSetSemantics { contentDescription = "$label $value" },
    horizontalArrangement = Arrangement.spacedBy(3.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    ReportGlyph(glyph, color, 14)
    Text(value, color = color, fontSize = 13.sp, fontFamily = LocalArchiveCardFont.current)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ArchiveHistoricalMetrics(card: ArchiveCheckCard, color: Color) {
    // A null or empty values object shows the message, and the return leaves the whole composable.
    val values = card.historicalValues?.takeIf { it.length() > 0 } ?: run {
        Text(
            text = "Показатели на дату проверки не сохранены",
            color = color.copy(alpha = .72f),
            fontSize = 13.sp,
            fontFamily = LocalArchiveCardFont.current,
        )
        return
    }
    val unit = card.product?.product?.unit.orEmpty()
    // The stock line appears only when the number is present. trimEnd drops the trailing space
    // when the unit is empty.
    val stock = archiveNumber(values, "stock")
        ?.let { "${archiveQuantity(values, "stock")} $unit".trimEnd() }
    val ssrColor = Color(0xFF8B5CF6)

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The price is passed in hundredths, so 12.34 becomes 1234. A product that overflows to
        // infinity is dropped instead of rounded.
        val price = archiveNumber(values, "sale_price")
            ?.times(100)
            ?.takeIf { it.isFinite() }
            ?.roundToLong()
        if (price != null) {
            CatalogCardPrice(
                price,
                null,
                TaskPalette(artDarkTheme()),
                FontWeight.Bold,
                true,
            )
        }
        val ssr = archiveAmount(values, "ssr")
        val stockDays = archiveNumber(values, "stock_days")
        val network = archiveAmount(values, "network_ssr")
        // The row is composed only if at least one metric exists, so no empty spacing is left.
        if (ssr != null || stock != null || stockDays != null || network != null) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                if (ssr != null) ArchiveHistoricalMetric('\uF8B8', "ССР магазина", ssr, ssrColor)
                if (stock != null) ArchiveHistoricalMetric('\uF61B', "Остаток", stock, color)
                if (stockDays != null) {
                    ArchiveHistoricalMetric(
                        glyph = '\uF5B0',
                        label = "Запас",
                        value = "${stockDays.roundToLong()} дн.",
                        color = color,
                    )
                }
                if (network != null) ArchiveHistoricalMetric('\uF8B8', "ССР сети", "$network сеть", ssrColor)
            }
        }
        // Only a string accepted by isIlliquidsDay is formatted. The receipt line also requires
        // showHistoricalReceipt.
        val receiptDate = values.optString("last_receipt_date")
            .takeIf { it.isIlliquidsDay() }
            ?.let(::archiveDisplayDate)
        if (card.showHistoricalReceipt && receiptDate != null) {
            ArchiveHistoricalMetric(
                glyph = '\uF4ED',
                label = "Последний приход",
                value = "П.дата $receiptDate · П.кол ${archiveQuantity(values, "last_receipt_quantity")}",
                color = color,
            )
        }
    }
}

/**
 * optDouble gives NaN for a missing or non-numeric key. NaN and infinities both become null, so a
 * metric with a bad value is simply left out.
 */
private fun archiveNumber(values: JSONObject, key: String): Double? = values.optDouble(key).takeIf { it.isFinite() }

/**
 * Locale.ROOT keeps a dot separator on every device locale, so 3.456 becomes "3.46".
 */
private fun archiveAmount(values: JSONObject, key: String): String? =
    archiveNumber(values, key)?.let { "%.2f".format(Locale.ROOT, it) }

/**
 * Values above 99 in magnitude are rounded to whole numbers: 150.6 gives "151". Smaller values
 * keep one decimal without a trailing ".0": 12.0 gives "12" and 12.34 gives "12.3". A missing
 * value gives "—".
 */
private fun archiveQuantity(values: JSONObject, key: String): String =
    archiveNumber(values, key)?.let { number ->
        if (abs(number) > 99.0) number.roundToLong().toString()
        else "%.1f".format(Locale.ROOT, number).removeSuffix(".0")
    } ?: "—"

/**
 * A price in hundredths (1234 is 12.34) as the catalog prints it; [previous] and [archived] are
 * as the callers pass them and change nothing yet.
 */
@Composable
fun CatalogCardPrice(cents: Long, previous: Long?, palette: TaskPalette, weight: FontWeight, archived: Boolean) {
    Text(catalogPriceMoney(cents), color = palette.ink, fontSize = 15.sp, fontWeight = weight, fontFamily = LocalArchiveCardFont.current)
}
