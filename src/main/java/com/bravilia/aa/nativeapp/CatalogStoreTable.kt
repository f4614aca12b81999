/*
 * Lays out a store catalog as a vertically scrolling table: one row per shown field, then optional
 * daily sales rows, and one column per store after two fixed label and total columns.
 * CatalogStoreTable splits the stores into pinned columns and columns that scroll sideways. It
 * then hands every row the same horizontal ScrollState, so all rows' scrolling parts move
 * together. CatalogMetricRow and CatalogSalesRow build their cells through CatalogTableRow and
 * CatalogTableCell. The cell text comes from value, total, metricText and roundedMetric, and price
 * cells are tinted using catalogPriceSpread.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Fields in this set get the row colour rather than the card colour in their own row, behind both
 * the fixed cells and the store cells.
 */
private val shadedMetrics = setOf(
    CatalogStoreField.StockDays, CatalogStoreField.ReceiptDate, CatalogStoreField.ReceiptQuantity,
    CatalogStoreField.ReceiptPrice, CatalogStoreField.Supplier, CatalogStoreField.RequestDate,
    CatalogStoreField.RequestQuantity, CatalogStoreField.RequestSupplier
)
/**
 * Fields in this set are drawn bold in the total column and in the store cells.
 */
private val strongMetrics = setOf(CatalogStoreField.Stock, CatalogStoreField.Price, CatalogStoreField.Markup)
/**
 * These fields get a trailing " ₽", the price ink and the smaller-font currency tail in
 * CatalogTableCell.
 */
private val priceMetrics = setOf(CatalogStoreField.Price, CatalogStoreField.ReceiptPrice)
/**
 * Supplier names in store cells may wrap to two lines; every other store metric is limited to one.
 */
private val wrappingMetrics = setOf(CatalogStoreField.Supplier, CatalogStoreField.RequestSupplier)

/**
 * Draws nothing when there are no stores. The sticky header holds the property row plus the first
 * two fields, so they stay visible while the remaining fields and the sales days scroll beneath
 * them.
 */
@Composable
fun CatalogStoreTable(
    details: CatalogStoreDetails,
    sales: CatalogDailySales?,
    context: CatalogStoreContext,
    pageScroll: ScrollState,
    palette: TaskPalette
) {
    if (details.stores.isEmpty()) return
    val configuration = LocalConfiguration.current
    val columns = remember(configuration.screenWidthDp, details, context) {
        val allColumns = columns(details, context)
        // Pins as many of the context's stores as fit the screen width, at least zero; the rest
        // join the scrolling part ahead of the other stores. For example, a width of 420 gives
        // (420 − 155) / 66 = 4, so up to four context stores stay pinned. At most the context's
        // own stores can be pinned, because the count is taken from allColumns.pinned only. This
        // is recomputed when the width changes, as on rotation.
        val pinned = ((configuration.screenWidthDp - 155) / 66).coerceAtLeast(0)
        CatalogStoreColumns(
            pinned = allColumns.pinned.take(pinned),
            scrollable = allColumns.pinned.drop(pinned) + allColumns.scrollable
        )
    }
    val tableScroll = rememberScrollState()
    // The spread exists only when the Price field is shown and at least two finite prices differ;
    // otherwise it is null, and price rows show no Δ label and no highest/lowest tints.
    val priceSpread = remember(details) {
        details.fields.takeIf { CatalogStoreField.Price in it }?.let { catalogPriceSpread(details.stores) }
    }
    // Vertical scroll consumed by the table is passed on to the page
    val verticalHandoff = remember(pageScroll) {
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // The page is moved by the negated amount the table consumed. Returning zero means
                // the connection reports nothing as consumed, so other parents still see the full
                // remaining scroll.
                pageScroll.dispatchRawDelta(-consumed.y)
                return Offset.Zero
            }
        }
    }
    // The table takes 82% of the screen height, for example 0.82 × 800 = 656 dp.
    val tableHeight = (configuration.screenHeightDp * 0.82f).dp
    val tableShape = RoundedCornerShape(14.dp)
    val borderColor = if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)
    val tableShadow = Shadow(
        radius = 12.dp,
        color = Color.Black.copy(alpha = if (palette.dark) 0.30f else 0.06f),
        offset = DpOffset(0.dp, 4.dp)
    )

    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .height(tableHeight)
            .dropShadow(tableShape, tableShadow)
            .clip(tableShape)
            .background(palette.card)
            .border(0.5.dp, borderColor, tableShape)
            .nestedScroll(verticalHandoff)
    ) {
        // The property row passes field = null, which CatalogMetricRow and CatalogStoreCell treat
        // as the header row showing store codes.
        stickyHeader("header") {
            Column(Modifier.fillMaxWidth().background(palette.card)) {
                CatalogMetricRow(
                    field = null,
                    height = 22.dp,
                    details = details,
                    columns = columns,
                    state = tableScroll,
                    spread = priceSpread,
                    palette = palette
                )
                details.fields.take(2).forEach { field ->
                    CatalogMetricRow(field, 22.dp, details, columns, tableScroll, priceSpread, palette)
                }
            }
        }
        val fields = details.fields.drop(2)
        // Field keys serve as LazyColumn item keys, so each field's key must be unique within
        // details.fields.
        items(fields, key = { it.key }) { field ->
            CatalogMetricRow(field, 22.dp, details, columns, tableScroll, priceSpread, palette)
        }
        // Sales rows appear only when the details ask for them and sales data is present; every
        // day's key is also an item key.
        if (details.showsDailySales && sales != null) {
            items(sales.days, key = { it.key }) { day ->
                CatalogSalesRow(day, sales, details, columns, tableScroll, palette)
            }
        }
    }
}

/**
 * A null field makes this the header row: its first cell shows the short property title, its total
 * cell shows the total label, and each store cell shows the store code.
 */
@Composable
private fun CatalogMetricRow(
    field: CatalogStoreField?,
    height: Dp,
    details: CatalogStoreDetails,
    columns: CatalogStoreColumns,
    state: ScrollState,
    spread: CatalogPriceSpread?,
    palette: TaskPalette
) {
    val shaded = field != null && field in shadedMetrics
    val rowColor = if (palette.dark) Color(0xFF2C2C2E) else palette.page
    val isTotal = field == null
    // When a price spread exists, the Price row's fixed cells are tinted with the
    // statusHeaderColor colour for that status string, composited over the card.
    val totalStyle = if (field == CatalogStoreField.Price && spread != null) {
        statusHeaderColor("Пассив", palette.dark).compositeOver(palette.card)
    } else if (isTotal || shaded) {
        rowColor
    } else {
        palette.card
    }
    // The header and shaded rows use full ink; plain metric rows show their label cell in a muted
    // grey that depends on the theme.
    val totalInk = if (isTotal || shaded) palette.ink else if (palette.dark) Color.White.copy(alpha = 0.7f) else Color(0xFF8E8E93)
    val totalTitle = field?.title ?: stringResource(R.string.catalog_table_property)
    val totalLabel = stringResource(R.string.catalog_table_total)
    val noData = stringResource(R.string.no_data)
    val short = when {
        field == null -> stringResource(R.string.catalog_table_property_short)
        // For example, a spread difference of 25.0 gives "Δ 25 ₽", because compactMoney strips
        // trailing zeros.
        field == CatalogStoreField.Price && spread != null -> "Δ ${compactMoney(spread.difference)} ₽"
        else -> field.shortTitle
    }
    // The accessibility label of the total cell joins the field title, the total label and the
    // total text. It falls back to the no-data string when total returns null or rounds to blank,
    // so screen readers never announce an empty cell.
    CatalogTableRow(
        columns = columns,
        state = state,
        palette = palette,
        content = {
            val sourceTitle = if (spread != null && field == CatalogStoreField.Price) {
                "$totalTitle · $short" } else totalTitle
            CatalogTableCell(45.dp, height, short, sourceTitle, totalStyle, totalInk,
                10, isTotal, maxLines = 2)
            val totalText = field?.let { metricText(it, total(it, details.stores)) } ?: ""
            val totalValue = if (isTotal) totalLabel else totalText
            val totalSource = if (isTotal) totalLabel else
                "$totalTitle · $totalLabel · ${totalText.ifEmpty { noData }}"
            val valueInk = if (field == CatalogStoreField.Price || field == CatalogStoreField.ReceiptPrice)
                tablePriceColor(palette.dark) else palette.ink
            CatalogTableCell(66.dp, height, if (isTotal) totalLabel else totalValue, totalSource, totalStyle,
                valueInk, if (isTotal) 10 else metricSize(field),
                isTotal || field in strongMetrics, 0.5.dp, 2,
                currency = field in priceMetrics)
        },
        cell = { store, leading ->
            CatalogStoreCell(
                field = field,
                store = store,
                details = details,
                spread = spread,
                palette = palette,
                height = height,
                background = rowColor,
                shaded = shaded,
                leading = leading
            )
        }
    )
}

/**
 * One row per sales day: a date cell, the sum across all stores, then each store's sales for that
 * day.
 */
@Composable
private fun CatalogSalesRow(
    day: ReportSaleDay,
    sales: CatalogDailySales,
    details: CatalogStoreDetails,
    columns: CatalogStoreColumns,
    state: ScrollState,
    palette: TaskPalette
) {
    val dayShade = salesDayColor(day.weekday, palette.dark) ?: palette.card
    // Reads the key as year-month-day text, turning a key such as yyyy-MM-dd into dd.MM. The key
    // must have at least ten characters, or substring throws.
    val date = "${day.key.substring(8, 10)}.${day.key.substring(5, 7)}"
    val totalTitle = stringResource(R.string.catalog_table_total)
    val noData = stringResource(R.string.no_data)
    val sourceTitle = stringResource(R.string.catalog_table_sales_day, date)
    // Stores missing from byStore, or with no entry for the day, count as zero; a total within
    // 0.001 of zero is shown blank.
    val total = details.stores.sumOf { sales.byStore[it.store]?.get(day.key) ?: 0.0 }
    val totalText = if (kotlin.math.abs(total) < 0.001) "" else roundedMetric(total, 0)

    CatalogTableRow(
        columns = columns,
        state = state,
        palette = palette,
        content = {
            CatalogTableCell(45.dp, 22.dp, date, sourceTitle, dayShade, palette.muted, 13, false)
            CatalogTableCell(66.dp, 22.dp, totalText, "$sourceTitle · $totalTitle · ${totalText.ifEmpty { noData }}",
                dayShade, palette.ink, 15, false, 0.5.dp)
        },
        cell = { store, leading ->
            val value = sales.byStore[store.store]?.get(day.key)?.let { roundedMetric(it, 0) }.orEmpty()
            val title = details.directory[store.store] ?: store.store
            CatalogTableCell(66.dp, 22.dp, value, "$sourceTitle · $title · ${value.ifEmpty { noData }}",
                dayShade, palette.ink, 15, false, leading)
        }
    )
}

/**
 * All rows share this order: the content cells first, then the pinned store cells, each with a 2
 * dp leading line, then a weighted, horizontally scrolling row holding the other stores. Since
 * every row passes the same state, the scrolling columns stay lined up across rows.
 */
@Composable
private fun CatalogTableRow(
    columns: CatalogStoreColumns,
    state: ScrollState,
    palette: TaskPalette,
    content: @Composable () -> Unit,
    cell: @Composable (StockActualizationState, Dp) -> Unit
) {
    Row(Modifier.fillMaxWidth().background(palette.card)) {
        content()
        columns.pinned.forEach { cell(it, 2.dp) }
        if (columns.scrollable.isNotEmpty()) {
            // The first scrolling cell gets a 2 dp line to mark the boundary with the pinned part;
            // the ones after it get 0.5 dp.
            Row(Modifier.weight(1f).horizontalScroll(state)) {
                columns.scrollable.forEachIndexed { index, column ->
                    cell(column, if (index == 0) 2.dp else 0.5.dp)
                }
            }
        }
    }
}

@Composable
private fun CatalogStoreCell(
    field: CatalogStoreField?,
    store: StockActualizationState,
    details: CatalogStoreDetails,
    spread: CatalogPriceSpread?,
    palette: TaskPalette,
    height: Dp,
    background: Color,
    shaded: Boolean,
    leading: Dp
) {
    val title = details.directory[store.store] ?: store.store
    // In the header row the store code is the text and the directory title is the spoken label; a
    // status tint is added only when the Status field is in the table.
    if (field == null) {
        val color = if (CatalogStoreField.Status in details.fields) statusHeaderColor(store.status, palette.dark)
        else Color.Transparent
        CatalogTableCell(66.dp, height, store.store, title, color.compositeOver(background), palette.ink, 15, true, leading,
            overflow = TextOverflow.Clip)
        return
    }
    val text = metricText(field, value(field, store))
    val noData = stringResource(R.string.no_data)
    val isPrice = field in priceMetrics
    // Stock is shown in red only when the Minimum field is shown too and both values are present
    // with stock below minimum.
    val lowLeftover = field == CatalogStoreField.Stock &&
        CatalogStoreField.Minimum in details.fields &&
        store.stock != null && store.minimum != null && store.stock < store.minimum
    // A missing markup counts as 0.0, so only a real negative value turns red.
    val negativeMarkup = field == CatalogStoreField.Markup && (store.markup ?: 0.0) < 0.0
    val ink = when {
        lowLeftover || negativeMarkup -> Color(0xFFFF3B30)
        isPrice -> tablePriceColor(palette.dark)
        field == CatalogStoreField.Status -> tableStatusColor(store.status) ?: palette.ink
        else -> palette.ink
    }
    // When a price equals the highest or lowest price in the spread it gets a translucent tint,
    // composited over the card. If both match, the highest check wins, though the spread is null
    // whenever highest equals lowest.
    val baseColor = when {
        field == CatalogStoreField.Price && spread != null && store.price == spread.highest -> Color(0x6490EE90)
        field == CatalogStoreField.Price && spread != null && store.price == spread.lowest -> Color(0x64FFC0CB)
        shaded -> background
        else -> palette.card
    }
    val color = baseColor.compositeOver(palette.card)
    CatalogTableCell(
        66.dp, height, text, "${field.title} · $title · ${text.ifEmpty { noData }}", color, ink,
        metricSize(field), field in strongMetrics, leading,
        if (field in wrappingMetrics) 2 else 1,
        if (field == CatalogStoreField.ClusterStatus) TextOverflow.Clip else TextOverflow.Ellipsis,
        currency = isPrice
    )
}

/**
 * Every table cell is drawn here: a fixed-size box with a bottom rule and an optional leading
 * rule, centred text, and a merged semantics node whose description is label rather than the
 * visible text.
 */
@Composable
private fun CatalogTableCell(
    width: Dp,
    height: Dp,
    text: String,
    label: String,
    background: Color,
    ink: Color,
    textSize: Int,
    bold: Boolean,
    leading: Dp = 0.dp,
    maxLines: Int = if (height == 30.dp) 2 else 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    currency: Boolean = false
) {
    // Currency values show their fractional part and sign in a smaller font
    val displayText = remember(text, currency) {
        buildAnnotatedString {
            // For currency text ending in " ₽", the smaller font starts at the decimal point, or
            // at the ruble sign when there is none. For example, "1234.5 ₽" keeps "1234" full size
            // and shrinks ".5 ₽", while "1234 ₽" shrinks only "₽".
            val split = if (currency && text.endsWith(" ₽")) text.indexOf('.').takeIf { it >= 0 } ?: (text.length - 1) else text.length
            append(text.substring(0, split))
            if (split < text.length) withStyle(SpanStyle(fontSize = 0.7.em)) {
                append(text.substring(split))
            }
        }
    }
    Box(
        Modifier
            .width(width)
            .height(height)
            .background(background)
            .drawBehind {
                val lineWidth = 0.5.dp.toPx()
                // The line is placed half its width above the bottom edge, so the whole stroke
                // lies inside the cell.
                val lineY = size.height - lineWidth / 2f
                drawLine(
                    color = Color(0xFF575757),
                    start = Offset(0f, lineY),
                    end = Offset(size.width, lineY),
                    strokeWidth = lineWidth
                )
                if (leading > 0.dp) {
                    // A stroke as wide as leading, centred at leading/2, fills the band from 0 to
                    // leading along the left edge.
                    val x = leading.toPx() / 2f
                    drawLine(
                        color = Color(0xFF575757),
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = leading.toPx()
                    )
                }
            }
            .padding(horizontal = 2.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = label
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = displayText,
            color = ink,
            fontSize = textSize.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
            lineHeight = textSize.sp,
            overflow = overflow,
            maxLines = maxLines
        )
    }
}

/**
 * Numbers are formatted by field kind, strings are passed through or reformatted, and any other
 * value, null included, gives an empty string.
 */
private fun metricText(field: CatalogStoreField, value: Any?): String {
    if (value is Number) {
        return when {
            // Markup is checked before the zero test, so it is never blank: 0.253 becomes 25.3 and
            // then "25%", while 0.0 shows as "0%".
            field == CatalogStoreField.Markup -> "${roundedMetric(value.toDouble() * 100, 0)}%"
            // Other numbers below 0.001 in magnitude are blanked, so zero stock or price shows as
            // an empty cell.
            kotlin.math.abs(value.toDouble()) < 0.001 -> ""
            field in priceMetrics -> "${compactMoney(value.toDouble())} ₽"
            else -> roundedMetric(value.toDouble(), 0)
        }
    }
    val text = value as? String ?: return ""
    // Dates are expected to begin with a four-digit year, as in yyyy-MM-dd, and become dd.MM.yy;
    // any other text is shown unchanged.
    if (field == CatalogStoreField.ReceiptDate || field == CatalogStoreField.RequestDate) {
        val parts = text.take(10).split('-')
        return if (parts.size == 3 && parts[0].length == 4) {
            "${parts[2]}.${parts[1]}.${parts[0].takeLast(2)}"
        } else {
            text
        }
    }
    // The absence value is parsed as a number, with a comma allowed as the decimal separator, and
    // rounded to a whole number; text that fails to parse is shown blank.
    return if (field != CatalogStoreField.Absence) {
        text
    } else {
        text.replace(',', '.').toDoubleOrNull()?.let { roundedMetric(it, 0) } ?: ""
    }
}

private fun compactMoney(value: Double): String = roundedMetric(value, 2)

/**
 * NaN and the infinities fail the bound check and give an empty string. Otherwise the value goes
 * through its shortest decimal form, is rounded half-up and loses trailing zeros, and
 * toPlainString avoids exponent notation. For example, 2.345 at scale 2 gives "2.35", and 1200.0
 * at scale 0 gives "1200".
 */
private fun roundedMetric(value: Double, scale: Int): String =
    if (abs(value) <= Double.MAX_VALUE) {
        BigDecimal.valueOf(value)
            .setScale(scale, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
    } else {
        ""
    }

/**
 * Fields with long text get smaller fonts; dates and cluster status sit in between.
 */
private fun metricSize(field: CatalogStoreField?): Int =
    when (field) {
        CatalogStoreField.Status, CatalogStoreField.Supplier, CatalogStoreField.RequestSupplier -> 10
        CatalogStoreField.ReceiptDate, CatalogStoreField.RequestDate,
        CatalogStoreField.ClusterStatus -> 12
        else -> 15
    }

private fun tablePriceColor(dark: Boolean): Color =
    if (dark) Color(0xFF8FC7FF) else Color(0xFF007AFF)

/**
 * Returns null for any status not listed here, and the caller then falls back to the default ink.
 */
private fun tableStatusColor(status: String?): Color? =
    when (status) {
        "Пассивный" -> Color(0xFFFF3B30)
        "ААкция", "Акция", "ПАкция" -> Color(0xFF34C759)
        "Пробный" -> Color(0xFF007AFF)
        else -> null
    }

/**
 * Unknown or null statuses give Transparent, so compositing them over a background leaves that
 * background unchanged.
 */
private fun statusHeaderColor(status: String?, dark: Boolean): Color =
    when (status) {
        "Пассивный", "Пассив" -> if (dark) Color(0xB460343E)
        else Color(0x90FFC0CB)
        "ААкция", "Акция", "ПАкция" -> if (dark) Color(0xB426532D)
        else Color(0x9090EE90)
        else -> Color.Transparent
    }

/** The context's stores (assigned, then report) are pinned left, in that order; the rest scroll. */
private fun columns(details: CatalogStoreDetails, context: CatalogStoreContext): CatalogStoreColumns {
    // distinct keeps one entry when the assigned and report store are the same, and codes with no
    // matching store are dropped by mapNotNull.
    val pinnedCodes = listOfNotNull(context.assigned, context.report).distinct()
    val pinned = pinnedCodes.mapNotNull { code -> details.stores.firstOrNull { it.store == code } }
    return CatalogStoreColumns(pinned, details.stores.filter { it !in pinned })
}

/** A store's value of [field], as metricText reads it. */
private fun value(field: CatalogStoreField, store: StockActualizationState): Any? = when (field) {
    CatalogStoreField.Stock -> store.stock
    CatalogStoreField.Price -> store.price
    CatalogStoreField.Markup -> store.markup
    CatalogStoreField.Minimum -> store.minimum
    CatalogStoreField.StockDays -> store.stockDays
    CatalogStoreField.Ssr -> store.ssr
    CatalogStoreField.Margin -> store.margin
    CatalogStoreField.Status -> store.status
    CatalogStoreField.ClusterStatus -> store.clusterStatus
    CatalogStoreField.ReceiptDate -> store.receiptDate
    CatalogStoreField.ReceiptQuantity -> store.receiptQuantity
    CatalogStoreField.ReceiptPrice -> store.receiptPrice
    CatalogStoreField.Supplier -> store.supplier
    CatalogStoreField.RequestDate -> store.requestDate
    CatalogStoreField.RequestQuantity -> store.requestQuantity
    CatalogStoreField.RequestSupplier -> store.requestSupplier
    CatalogStoreField.Absence -> store.absence
}

/** The total column: quantities add up over the stores, prices and rates average; text has none. */
private fun total(field: CatalogStoreField, stores: List<StockActualizationState>): Any? {
    // Only values that are Doubles are counted, so strings and nulls are skipped. When no store
    // has one, the result is null, which metricText shows as blank.
    val values = stores.mapNotNull { value(field, it) as? Double }
    if (values.isEmpty()) return null
    return when (field) {
        // Quantities are summed, for example stock of 3.0 and 5.0 gives 8.
        CatalogStoreField.Stock, CatalogStoreField.Minimum, CatalogStoreField.ReceiptQuantity, CatalogStoreField.RequestQuantity -> values.sum()
        // These fields average over only the stores that have a value, for example prices of 100.0
        // and 120.0 give 110.
        CatalogStoreField.Price, CatalogStoreField.Markup, CatalogStoreField.StockDays, CatalogStoreField.Ssr, CatalogStoreField.ReceiptPrice -> values.average()
        else -> null
    }
}

/** The spread of the stores' sale prices; null unless two stores differ in price. */
internal fun catalogPriceSpread(stores: List<StockActualizationState>): CatalogPriceSpread? {
    // Missing and non-finite prices are left out, so a single priced store, or prices that are all
    // equal, give null.
    val prices = stores.mapNotNull { it.price?.takeIf(Double::isFinite) }
    val lowest = prices.minOrNull() ?: return null
    val highest = prices.max()
    if (highest == lowest) return null
    // For example, prices of 100, 120 and 95 give a difference of 25, a lowest of 95 and a highest
    // of 120.
    return CatalogPriceSpread(highest - lowest, lowest, highest)
}
