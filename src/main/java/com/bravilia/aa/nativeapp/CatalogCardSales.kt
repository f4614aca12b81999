/*
 * Renders a product card's daily sales as a grid: a fixed left column of store labels beside
 * horizontally scrolling day columns, each holding a total row and one row per shown store.
 * CatalogCardSales works out the assigned and other store lists and the heat range, then builds
 * every cell through CatalogSaleValue, which formats a quantity and its accessibility text, and
 * CatalogSaleCell, which draws one bordered cell. A saved expanded flag switches between only the
 * assigned stores and all stores, and a double tap or an accessibility action flips it. Fill
 * colours come from saleWeekdayColor for day headers and from saleHeatColor for values.
 */
package com.bravilia.aa.nativeapp

import android.graphics.Paint
import android.graphics.Typeface
import android.icu.text.BreakIterator
import android.os.SystemClock
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToLong

@Composable
fun CatalogCardSales(
    article: String,
    sales: CatalogDailySales,
    storeStates: List<StockActualizationState>,
    assigned: String?,
    selected: String?,
    palette: TaskPalette,
    picking: Boolean,
) {
    // Assigned comes before selected, and blanks and duplicates are dropped, so when both name the
    // same store there is one row and the first entry is the one drawn in the accent colour.
    val assignedStores = listOfNotNull(assigned, selected)
        .filter { it.isNotBlank() }
        .distinct()
    // Only stores whose state has a non-null ssr are counted. Assigned stores are excluded so that
    // no store appears twice in shownStores, and the sort keeps the expanded order stable.
    val otherStores = storeStates
        .asSequence()
        .filter { it.ssr != null }
        .map { it.store }
        .filter { it.isNotBlank() && it !in assignedStores }
        .distinct()
        .sorted()
        .toList()
    // Keep the compact two-store presentation as the default; expanding reveals every active store.
    var expanded by rememberSaveable(article, assigned, selected) { mutableStateOf(false) }
    val shownStores = if (expanded) assignedStores + otherStores else assignedStores
    val allLabel = stringResource(R.string.catalog_card_sales_all)
    val gridColor = if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFC7C7CC)
    val emptyFill = if (palette.dark) Color(0xFF2C2C2E) else Color.White
    val accentColor = if (palette.dark) Color(0xFF0A84FF) else Color(0xFF007AFF)
    val mutedStoreColor = if (palette.dark) Color(0xFF8E8E93) else Color(0x4C3C3C43)
    // The first assigned store is shown in the accent colour.
    fun highlighted(store: String): Boolean = store == assignedStores.firstOrNull()
    // For each day this collects the quantity of every store in sales.byStore that has an entry
    // for that day, not only the shown stores. A store with no entry is skipped rather than
    // counted as zero.
    val byDay = sales.days.associate { day ->
        day.key to sales.byStore.values.mapNotNull { store -> store[day.key] }
    }
    // The heat range comes from per-day averages. A day with no data averages to NaN and fails the
    // > 0 test, so it is dropped along with zero days. Example: one day with 4 and 6 averages 5,
    // another with only 2 averages 2, so heatMin is 2 and heatMax is 5.
    val totalValues = byDay.values.map { it.average() }.filter { it > 0.0 }
    val heatMin = totalValues.minOrNull() ?: 0.0
    val heatMax = totalValues.maxOrNull() ?: 0.0

    val base = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .background(if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7))
    // While picking there is no tap handling at all. With no other stores, taps go to an empty
    // detector, so there is nothing to toggle. Otherwise the card animates its size and listens
    // for the toggle.
    val interactive = when {
        picking -> base
        otherStores.isEmpty() -> base.pointerInput(Unit) { detectTapGestures { } }
        else -> {
            val expandHint = stringResource(R.string.catalog_card_sales_expand)
            Modifier
                .animateContentSize(tween(durationMillis = 250, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
                .then(base)
                .pointerInput(article, assigned, selected, otherStores) {
                    // Two taps within 600 ms toggle between the assigned stores and all stores.
                    var lastTapMillis: Long? = null
                    // The pointerInput block restarts whenever one of its keys changes, and that
                    // clears lastTapMillis.
                    detectTapGestures {
                        val now = SystemClock.uptimeMillis()
                        val previous = lastTapMillis
                        if (previous != null && now - previous < 600L) {
                            expanded = !expanded
                            // Clearing the timestamp after a toggle means a third quick tap starts
                            // a new pair instead of toggling straight back.
                            lastTapMillis = null
                        } else {
                            lastTapMillis = now
                        }
                    }
                }
                .semantics {
                    // The action runs the same toggle as the double tap and returns true to report
                    // that it was handled.
                    customActions = listOf(CustomAccessibilityAction(expandHint) { expanded = !expanded; true })
                }
        }
    }
    Row(interactive, Arrangement.Start, Alignment.Top) {
        if (shownStores.isNotEmpty()) {
            // This counts all stores, not only the shown ones, so the header shows the full number
            // even while collapsed.
            val orderedStoreCount = assignedStores.size + otherStores.size
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                CatalogSaleCell(
                    orderedStoreCount.toString(), palette.muted, emptyFill, gridColor, true, true,
                    stringResource(R.string.catalog_card_sales_store_count, orderedStoreCount),
                )
                CatalogSaleCell(allLabel, palette.muted, Color.Transparent, gridColor, true, true)
                // Every row except the last gets a bottom line, so the final row has no line under
                // it.
                shownStores.forEachIndexed { storeIndex, store ->
                    CatalogSaleCell(
                        store,
                        if (highlighted(store)) accentColor else mutedStoreColor,
                        Color.Transparent, gridColor, storeIndex < shownStores.lastIndex, true,
                    )
                }
            }
        }
        // Only the day columns scroll; the store label column stays in place.
        Row(
            Modifier.weight(1f).horizontalScroll(rememberScrollState(), reverseScrolling = true),
            Arrangement.Start,
            Alignment.Top,
        ) {
            // Columns run in reverse order. With reverseScrolling the row starts at its right end,
            // which holds the first entry of sales.days.
            sales.days.asReversed().forEach { day ->
                val date = day.key.takeLast(2) + "." + day.key.substring(5, 7)
                // The label joins the key's last two characters with the characters at positions 5
                // and 6, so every key must be at least seven characters long.
                val dayDescription = stringResource(R.string.catalog_table_sales_day, date)
                val dayQuantities = byDay.getValue(day.key)
                // The total is null when no store has the day, which leaves the cell empty. The
                // colour uses the average, not the total: 4 and 6 show 10 but are shaded as 5.
                val dayTotal = dayQuantities.takeIf { it.isNotEmpty() }?.sum()
                val dayHeat = saleHeatColor(dayQuantities.average(), heatMin, heatMax, palette)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    CatalogSaleCell(
                        day.key.takeLast(2).trimStart('0'), palette.muted,
                        saleWeekdayColor(day, palette) ?: emptyFill, gridColor, true,
                    )
                    // The total cell gets a bottom line only when store rows follow it.
                    CatalogSaleValue(dayTotal, dayDescription, allLabel, palette.ink, dayHeat ?: emptyFill, gridColor, shownStores.isNotEmpty())
                    shownStores.forEachIndexed { storeIndex, store ->
                        val quantity = sales.byStore[store]?.get(day.key)
                        // A single store's quantity is placed on the range of day averages, so it
                        // can fall outside that range. saleHeatColor clamps such values.
                        val quantityFill = quantity
                            ?.let { saleHeatColor(it, heatMin, heatMax, palette) }
                        CatalogSaleValue(
                            quantity, dayDescription, store,
                            if (highlighted(store)) accentColor else palette.muted,
                            quantityFill ?: emptyFill, gridColor, storeIndex < shownStores.lastIndex,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CatalogSaleValue(
    quantity: Double?,
    date: String,
    store: String,
    color: Color,
    fill: Color,
    grid: Color,
    bottom: Boolean,
) {
    // Negative, NaN and infinite quantities are shown as an empty cell. roundToLong rounds ties
    // toward positive infinity, so 2.5 shows as "3".
    val value = quantity
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.roundToLong()
        ?.toString()
        .orEmpty()
    // An empty value is replaced by the missing text only in the spoken description. The visible
    // cell stays blank.
    val description = stringResource(
        R.string.catalog_card_sales_cell,
        date,
        store,
        value.ifEmpty { stringResource(R.string.catalog_card_sales_missing) },
    )
    CatalogSaleCell(value, color, fill, grid, bottom, description = description)
}

@Composable
fun CatalogSaleCell(
    text: String,
    color: Color,
    fill: Color,
    grid: Color,
    bottom: Boolean,
    label: Boolean = false,
    description: String? = null,
    wrapLabel: Boolean = false,
) {
    val font = LocalArchiveCardFont.current
    val semantics = if (description == null) Modifier else Modifier.semantics { contentDescription = description }
    // Wrapping labels are cut to what fits into the 36dp label column.
    val displayText = if (!wrapLabel) {
        text
    } else {
        // The text is measured with the bold face because label cells are drawn bold.
        val typeface = LocalFontFamilyResolver.current.resolve(font, FontWeight.Bold).value as Typeface
        // This expresses the 36dp column width in units of the 11sp font size. At font scale 1
        // that is about 3.27 em, and a larger font scale gives fewer em.
        val labelWidthEm = with(LocalDensity.current) { 36.dp.toPx() / 11.sp.toPx() }
        remember(text, typeface, labelWidthEm) { fitArchiveStoreCode(text, typeface, labelWidthEm) }
    }
    val labelSemantics = if (displayText == text) {
        Modifier
    } else {
        // A shortened label still exposes the full text to accessibility services.
        Modifier.fillMaxWidth().clearAndSetSemantics { this.text = AnnotatedString(text) }
    }
    // Fixed widths keep the label column and the day columns aligned. The 13dp minimum height
    // matches the 13sp line height.
    val cellModifier = Modifier
        .width(if (label) 36.dp else 24.dp)
        .heightIn(min = 13.dp)
        .background(fill)
        .drawWithContent {
            drawContent()
            // Thin grid line on the right edge and, for bottom cells, on the bottom edge.
            val weight = 0.5.dp.toPx()
            // Moving the line in by half its stroke keeps it inside the cell bounds.
            val centerOffset = weight / 2f
            val verticalEdge = size.width - centerOffset
            drawLine(grid, Offset(verticalEdge, 0f), Offset(verticalEdge, size.height), weight)
            if (bottom) {
                val y = size.height - centerOffset
                drawLine(grid, Offset(0f, y), Offset(size.width, y), weight)
            }
        }.then(semantics)
    Box(cellModifier, Alignment.Center) {
        // Labels and value cells that carry a description use 11sp. Day-number headers have
        // neither, so they use 9sp at medium weight.
        Text(
            displayText,
            labelSemantics,
            color,
            fontSize = if (label || description != null) 11.sp else 9.sp,
            fontWeight = if (label) FontWeight.Bold else FontWeight.Medium,
            fontFamily = font,
            letterSpacing = 0.sp,
            lineHeight = 13.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}

private fun fitArchiveStoreCode(code: String, font: Typeface, widthInEm: Float): String {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    paint.typeface = font
    // Measuring at a large fixed size turns the em width into pixels: 3.27 em times 1024 gives
    // about 3348 px.
    paint.textSize = 1024f
    val fitWidth = widthInEm * paint.textSize
    // Cut at the last line break before the overflow, else at the last character boundary.
    val lastFitIndex = paint.breakText(code, true, fitWidth, null)
    // If every character fits, the code is returned unchanged.
    if (lastFitIndex == code.length) return code
    // Example: for "AB CDEF", if breakText fits 4 characters, the last line boundary before offset
    // 5 is 3. The result is "AB ", which trimEnd shortens to "AB".
    val breakAt = BreakIterator.getLineInstance().run {
        setText(code)
        preceding(lastFitIndex + 1)
    }.takeIf { it > 0 } ?: BreakIterator.getCharacterInstance().run {
        setText(code)
        preceding(lastFitIndex + 1)
    }
    // A boundary lookup can return -1, which is clamped to 0 and yields an empty string. trimEnd
    // drops the space that a line break leaves behind.
    return code.take(breakAt.coerceAtLeast(0)).trimEnd()
}

/**
 * Only weekday values 6, 7 and 1 get a fill, each stronger than the one before. All other days
 * return null, and the caller falls back to emptyFill.
 */
private fun saleWeekdayColor(day: ReportSaleDay, palette: TaskPalette): Color? = when (day.weekday) {
    6 -> if (palette.dark) Color(0xFF463A30) else Color(0xFFFBF0EA)
    7 -> if (palette.dark) Color(0xFF583F2C) else Color(0xFFFDE3CA)
    1 -> if (palette.dark) Color(0xFF694624) else Color(0xFFFFD7AA)
    else -> null
}

// Shades from the background toward green by the value's place between min and max.
private fun saleHeatColor(value: Double, min: Double, max: Double, palette: TaskPalette): Color? {
    // Zero, negative and non-finite values get no shade, so the caller uses emptyFill.
    if (!value.isFinite() || value <= 0.0) return null
    // When the range collapses to one value there is nothing to divide by, so every positive value
    // gets one fixed green. This includes the case where min and max are both 0 because no day had
    // data.
    if (min == max) return if (palette.dark) Color(0xFF528252) else Color(0xFFC8EEC8)
    // Example in light mode: a ratio of 0.5 gives tint(255,178)=216, tint(255,234)=244 and
    // tint(255,212)=233. A value below min clamps to 0, which gives white.
    val ratio = ((value - min) / (max - min)).coerceIn(0.0, 1.0)
    fun tint(base: Int, target: Int) = (base * (1 - ratio) + target * ratio).toInt()
    return if (palette.dark) {
        Color(tint(46, 82), tint(46, 130), tint(46, 82))
    } else {
        Color(tint(255, 178), tint(255, 234), tint(255, 212))
    }
}
