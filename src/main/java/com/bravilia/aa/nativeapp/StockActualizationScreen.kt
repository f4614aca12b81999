package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.roundToLong

/**
 * This label uses refresh_warehouse rather than messenger_retry like the note screens.
 */
internal val StockActualizationScreenRetryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.refresh_warehouse))
}

private val stockBlue = Color(0xFF3B82F6)
private val stockIndigo = Color(0xFF6366F1)
private val stockPurple = Color(0xFF8B5CF6)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockActualizationScreen(
    screen: SessionScreen.StockActualization,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    BackHandler(enabled = true, onBack = model::closeStock)
    val dark = artDarkTheme()
    val background = if (dark) Color.Black else Color(0xFFF2F2F7)
    val card = if (dark) Color(0xFF1C1C1E) else Color.White
    val ink = if (dark) Color.White else Color(0xFF1C1C1E)
    val muted = if (dark) Color(0xFFAEAEB2) else Color(0xFF696970)

    val snapshot = screen.snapshot
    val storeList = snapshot?.stores.orEmpty()
    val productList = snapshot?.items.orEmpty()
    val selectedStore = screen.store
    val product = screen.product
    // Precedence is product first, then store, then the generic title. The subtitle follows the
    // same order, and with a product open it shows the store title, which may be null.
    val title = when {
        product != null -> product.product.name
        selectedStore != null -> stringResource(R.string.stock_actualization_store, selectedStore.title)
        else -> stringResource(R.string.stock_actualization)
    }
    val subtitle = when {
        product != null -> selectedStore?.title
        selectedStore != null -> stringResource(R.string.stock_actualization_positions, productList.size)
        storeList.isNotEmpty() -> stringResource(R.string.stock_actualization_stores, storeList.size)
        else -> null
    }
    val storeListState = rememberLazyListState()
    // The product list's scroll state is keyed on the store code, so each store opens at the top.
    // The store list's state stays outside the key and keeps its position when the user goes back.
    val productListState = key(screen.storeCode) { rememberLazyListState() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(insets),
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            NoSalesReportHeader(
                title = title,
                symbol = '\uf61c',
                count = subtitle,
                home = model::closeStock,
                back = model::leaveStock,
                font = storefrontFont,
            )
        }
        when {
            // An open product replaces the whole list area with a scrollable detail column. The
            // message row and pull-to-refresh are not shown there.
            product != null -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ProductInformation(product.product)
                    StockMetrics(
                        item = product,
                        ink = ink,
                        muted = muted,
                        dark = dark,
                    )
                    // The stock line appears only when stock is known, for example 12.0 shown as
                    // "12".
                    product.stock?.let { value ->
                        Text(stringResource(R.string.stock_actualization_stock, stockNumber(value)))
                    }
                }
            }

            else -> {
                // The retry button is disabled while a load runs, so a second refresh cannot start
                // on top of it.
                screen.message?.let { message ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(message),
                            modifier = Modifier.weight(1f),
                            color = muted,
                            fontSize = 13.sp,
                        )
                        TextButton(
                            onClick = model::refreshStock,
                            enabled = !screen.loading,
                        ) {
                            Text(stringResource(R.string.inventory_retry))
                        }
                    }
                }
                // The pull indicator shows only when a snapshot is already on screen. The first
                // load, with no snapshot, uses the centred spinner below instead, so two spinners
                // never appear together.
                PullToRefreshBox(
                    isRefreshing = screen.loading && snapshot != null,
                    onRefresh = model::refreshStock,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    when {
                        // The spinner replaces the content only when there is nothing to show yet:
                        // no snapshot, or a store chosen whose products have not arrived. Loading
                        // over existing data keeps the list visible.
                        screen.loading &&
                            (snapshot == null || (selectedStore != null && productList.isEmpty())) ->
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center),
                                color = stockBlue,
                            )

                        // An empty product list that is not loading falls through to the
                        // empty-state text, not to a blank list.
                        selectedStore != null && productList.isNotEmpty() ->
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = productListState,
                                contentPadding = PaddingValues(
                                    start = 12.dp,
                                    top = 12.dp,
                                    end = 12.dp,
                                    bottom = 16.dp,
                                ),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Lazy list keys must be unique, so two items with the same
                                // product id in one list would fail at layout.
                                items(productList.size, key = { productList[it].product.id }) { index ->
                                    StockItemsProductContent(
                                        items = productList,
                                        screen = screen,
                                        store = selectedStore,
                                        dark = dark,
                                        model = model,
                                    )(this, index)
                                }
                            }

                        selectedStore == null && storeList.isNotEmpty() ->
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = storeListState,
                                contentPadding = PaddingValues(
                                    start = 16.dp,
                                    top = 8.dp,
                                    end = 16.dp,
                                    bottom = 16.dp,
                                ),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                item {
                                    StockSummary(
                                        total = storeList.sumOf { it.count },
                                        dark = dark,
                                        modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 6.dp),
                                    )
                                }
                                // Store codes serve as keys here and must be unique within the
                                // list.
                                items(storeList.size, key = { storeList[it].store.code }) { index ->
                                    StockStoresContent(
                                        items = storeList,
                                        screen = screen,
                                        tile = card,
                                        ink = ink,
                                        secondary = muted,
                                        dark = dark,
                                        model = model,
                                    )(this, index)
                                }
                            }

                        else ->
                            LazyColumn(modifier = Modifier.fillMaxSize()) {
                                // The empty state sits inside a scrollable list filling the
                                // parent, so the pull gesture still reaches PullToRefreshBox when
                                // there are no rows.
                                item {
                                    Box(
                                        modifier = Modifier
                                            .fillParentMaxSize()
                                            .padding(16.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        StockText(
                                            text = stringResource(
                                                if (selectedStore != null) {
                                                    R.string.stock_actualization_empty
                                                } else {
                                                    R.string.stock_actualization_no_data
                                                },
                                            ),
                                            color = muted,
                                            textSize = 15,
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

/**
 * The header card of the store list. It uses a gradient and shadow that differ by theme, with the
 * total passed in from the caller.
 */
@Composable
private fun StockSummary(
    total: Int,
    dark: Boolean,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(22.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 24.dp,
                    color = if (dark) Color.Black.copy(alpha = 0.5f) else stockBlue.copy(alpha = 0.25f),
                    offset = DpOffset(x = 0.dp, y = 10.dp),
                ),
            )
            .background(
                Brush.linearGradient(
                    if (dark) {
                        listOf(Color(0xFF1C1C2E), Color(0xFF14192E))
                    } else {
                        listOf(stockBlue, stockIndigo)
                    },
                ),
                shape,
            )
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(Color.White.copy(alpha = if (dark) 0.08f else 0.2f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph('\uf61c', Color.White, 26)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            StockText(
                stringResource(R.string.stock_actualization_summary),
                Color.White,
                17,
                FontWeight.Bold,
            )
            StockText(
                stringResource(R.string.stock_actualization_positions, total),
                Color.White.copy(alpha = 0.7f),
                13,
            )
        }
    }
}

/**
 * One store row. An assigned store gets a blue border and the pill. Clicks are ignored while
 * enabled is false.
 */
@Composable
internal fun StockStoreCard(
    store: StockActualizationStore,
    assigned: Boolean,
    card: Color,
    ink: Color,
    muted: Color,
    dark: Boolean,
    enabled: Boolean,
    open: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The shadow is drawn before the clip so it spreads outside the card. Clip and background come
    // before clickable so the ripple stays inside the rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(
                shape,
                Shadow(
                    radius = 12.dp,
                    color = Color.Black.copy(alpha = if (dark) 0.35f else 0.05f),
                    offset = DpOffset(0.dp, 3.dp),
                ),
            )
            .clip(shape)
            .background(card)
            .then(if (assigned) Modifier.border(1.5.dp, stockBlue.copy(alpha = 0.35f), shape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = open),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(stockBlue, stockBlue.copy(alpha = 0.3f)),
                    ),
                ),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        stockBlue.copy(alpha = if (dark) 0.15f else 0.08f),
                        RoundedCornerShape(11.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                StockText(
                    text = store.count.toString(),
                    color = stockBlue,
                    textSize = 16,
                    weight = FontWeight.ExtraBold,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = store.store.title,
                        modifier = Modifier.weight(1f),
                        color = ink,
                        fontSize = 18.sp,
                        fontFamily = storefrontFont,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.3).sp,
                        lineHeight = 22.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (assigned) {
                        StockAssignedPill()
                    }
                }
                StockText(
                    text = stringResource(R.string.stock_actualization_to_check, store.count),
                    color = muted,
                    textSize = 12,
                )
            }
            ReportGlyph('\uf3d3', ink.copy(alpha = 0.34f), 14)
        }
    }
}

@Composable
private fun StockAssignedPill() {
    val shape = RoundedCornerShape(6.dp)
    Row(
        modifier = Modifier
            .background(
                Brush.horizontalGradient(
                    listOf(stockBlue.copy(alpha = 0.18f), stockBlue.copy(alpha = 0.08f)),
                ),
                shape,
            )
            .border(0.5.dp, stockBlue.copy(alpha = 0.25f), shape)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        ReportGlyph('\uf76c', stockBlue, 9)
        StockText(
            text = stringResource(R.string.stock_actualization_my_store),
            color = stockBlue,
            textSize = 10,
            weight = FontWeight.Bold,
        )
    }
}

/**
 * A product card in the store list. Without catalog data it falls back to the plain stock metrics.
 * With data it shows the catalog metrics and places the report badge in their slot.
 */
@Composable
internal fun StockProductCard(
    item: StockActualizationItem,
    data: CatalogSearchCardData?,
    assigned: String?,
    store: String?,
    palette: TaskPalette,
    enabled: Boolean,
    open: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 4.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) 0.3f else 0.06f),
                    offset = DpOffset(x = 0.dp, y = 2.dp),
                ),
            )
            .clip(shape)
            .background(palette.card)
            .border(
                width = 1.dp,
                color = if (palette.dark) Color(0xFF38383A) else palette.border,
                shape = shape,
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = open,
            )
            .padding(13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = item.product.name,
            color = palette.ink,
            fontSize = 16.sp,
            fontFamily = storefrontFont,
            fontWeight = FontWeight.Medium,
            lineHeight = 19.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        val sku = stringResource(R.string.stock_actualization_sku, item.product.id)
        // Barcodes come as one comma-separated string. Blanks are dropped, so "123, 456,,789"
        // gives three codes. An empty string gives none, and then only the SKU is shown.
        val barcodes = item.product.barcode.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Первый штрихкод, а при нескольких — с числом остальных.
        val barcode = barcodes.firstOrNull()?.let { first ->
            val label = if (barcodes.size > 1) {
                stringResource(R.string.task_barcode_additional, first, barcodes.size - 1)
            } else {
                first
            }
            stringResource(R.string.stock_actualization_barcode, label)
        }
        // A missing barcode leaves just the SKU, with no trailing space.
        val identifiers = listOfNotNull(sku, barcode).joinToString(" ")
        Text(
            text = identifiers,
            modifier = Modifier.padding(top = 4.dp),
            color = palette.ink.copy(alpha = 0.78f),
            fontSize = 13.sp,
            fontFamily = storefrontFont,
            lineHeight = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (data == null) {
            StockMetrics(item, palette.ink, palette.muted, palette.dark)
        } else {
            Spacer(Modifier.height(4.dp))
            CatalogCardMetrics(
                item.product,
                data,
                assigned,
                store,
                palette,
                exclusiveReportSelection = true,
            ) {
                StockReportBadge(item.report, palette.ink, palette.muted, palette.dark)
            }
            // The sales row appears only when the catalog data carries daily sales.
            data.dailySales?.let { dailySales ->
                Spacer(Modifier.height(8.dp))
                CatalogCardSales(item.product.id, dailySales, data.states, assigned, store, palette, false)
            }
        }
    }
}

@Composable
private fun StockMetrics(
    item: StockActualizationItem,
    ink: Color,
    muted: Color,
    dark: Boolean,
) {
    val blue = Color(0xFF007AFF)
    // Both prices use the same string. The first is bold, and the assigned price below it is
    // regular weight with a smaller gap.
    item.price?.let { price ->
        StockText(
            stringResource(R.string.stock_actualization_price, fixedMoney(price)),
            blue,
            14,
            FontWeight.Bold,
            Modifier.padding(top = 10.dp),
        )
    }
    item.assignedPrice?.let { price ->
        StockText(
            stringResource(R.string.stock_actualization_price, fixedMoney(price)),
            blue,
            14,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    // The two-row block appears only when averageSsr is present. The first row takes the average
    // and total fields, and the second takes the item's own fields. Missing values are shown as 0.
    item.averageSsr?.let { ssr ->
        Column(
            modifier = Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            StockNumbers(ssr, item.totalStock, item.averageDays ?: 0.0, ink)
            StockNumbers(item.ssr ?: 0.0, item.stock ?: 0.0, item.stockDays ?: 0.0, ink)
        }
    }
    StockReportBadge(
        phrase = item.report,
        ink = ink,
        muted = muted,
        dark = dark,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
    )
}

@Composable
private fun StockReportBadge(
    phrase: String?,
    ink: Color,
    muted: Color,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn when the phrase is null or parse yields null. The caller's modifier and
    // padding are then not applied either.
    val report = phrase?.let { StockActualizationBadge.parse(it) } ?: return
    val shape = RoundedCornerShape(10.dp)
    // The badge is aligned to the end, so with fillMaxWidth it sits at the right edge of the row.
    Box(modifier = modifier, contentAlignment = Alignment.CenterEnd) {
        Row(
            modifier = Modifier
                .background(
                    if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7),
                    shape,
                )
                .border(
                    0.5.dp,
                    if (dark) Color(0xFF48484A) else Color(0xFFD1D1D6),
                    shape,
                )
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            ReportGlyph('\uf3ff', stockPurple, 16)
            StockText(report.quantity, ink, 15, FontWeight.Bold)
            // The date is optional and, when present, shown in parentheses after the quantity.
            report.date?.let { date ->
                StockText("($date)", muted, 13)
            }
        }
    }
}

@Composable
private fun StockNumbers(
    ssr: Double,
    count: Double,
    days: Double,
    ink: Color,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        ReportGlyph('\uf8b8', stockPurple, 13)
        StockText(fixedMoney(ssr), stockPurple, 13)
        ReportGlyph('\uf61a', ink, 13, Modifier.padding(start = 8.dp))
        StockText(stringResource(R.string.stock_actualization_units, stockNumber(count)), ink, 13)
        ReportGlyph('\uf5b0', ink, 13, Modifier.padding(start = 8.dp))
        // Days are rounded to the nearest whole number, with halves going up, so 2.5 shows as 3.
        // roundToLong throws on NaN.
        StockText(stringResource(R.string.stock_actualization_days, days.roundToLong().toString()), ink, 13)
    }
}

@Composable
private fun StockText(
    text: String,
    color: Color,
    textSize: Int,
    weight: FontWeight = FontWeight.Medium,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = textSize.sp,
        fontFamily = storefrontFont,
        fontWeight = weight,
        lineHeight = (textSize + 3).sp,
        letterSpacing = 0.sp,
    )
}

/**
 * Locale.ROOT keeps '.' as the decimal separator on every device locale, with exactly two decimals
 * and no grouping. For example 1234.5 becomes "1234.50".
 */
private fun fixedMoney(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

/**
 * BigDecimal.valueOf goes through the double's shortest decimal form. Trailing zeros are stripped
 * and toPlainString avoids exponents, so 3.0 gives "3", 2.50 gives "2.5" and 1.0E7 gives
 * "10000000". NaN or infinity throws NumberFormatException.
 */
private fun stockNumber(value: Double): String =
    BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
