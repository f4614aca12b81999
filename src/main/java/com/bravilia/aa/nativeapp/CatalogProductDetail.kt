/*
 * Builds a product detail screen: a header with back and home actions, a scrolling body whose
 * layout depends on reportLayout, and two overlays driven by local state. A long press on the
 * body, or its accessibility click, sets actionsVisible, which hands the product and a graphics
 * layer holding the body's last drawing to CatalogProductActionOverlay. Setting lookupProductName,
 * from the name's accessibility action or the identity card's pickLookup, opens a bottom sheet
 * that offers a web search for that name. Store rows from CatalogStoreDetails feed a coverage
 * legend and a store table, which appear only while detailsExpanded is true.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.sample
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset

/**
 * With reportLayout the product content stays fixed and only the verification slot scrolls.
 * Otherwise content, details and verification scroll together in one column. Both layouts use the
 * same scrollState, which the right-edge indicator reads.
 */
@Composable
fun CatalogProductDetail(
    product: CatalogProduct,
    details: CatalogStoreDetails?,
    sales: CatalogDailySales?,
    context: CatalogStoreContext,
    insets: PaddingValues,
    back: () -> Unit,
    home: () -> Unit,
    model: SessionViewModel,
    videoChat: (() -> Unit)?,
    note: ((CatalogProduct, ArchiveOutput) -> Unit)?,
    verification: (@Composable () -> Unit)? = null,
    reportSummary: (@Composable () -> Unit)? = null,
    reportLayout: Boolean = false,
    verificationNameScale: Float = 1f,
) {
    // palette.dark also picks the indicator tint and the lookup sheet's colours further down.
    val palette = TaskPalette(dark = artDarkTheme())
    // This is saveable and keyed by product.id, so a pending lookup survives recreation but is
    // dropped when another product is shown. Null means no sheet.
    var lookupProductName by rememberSaveable(product.id) { mutableStateOf<String?>(null) }
    val lookupDescription = stringResource(R.string.catalog_product_lookup)
    val actionsDescription = stringResource(R.string.catalog_product_actions)
    val actionLayer = rememberGraphicsLayer()
    // This uses plain remember keyed by product.id, so the action overlay closes when the product
    // changes and is not restored after recreation.
    var actionsVisible by remember(product.id) { mutableStateOf(false) }
    // Details start expanded when there is no verification slot and collapsed when there is one.
    // The toggle below exists only with a slot, so without one they stay expanded. Because of the
    // second key, gaining or losing the slot resets the choice.
    var detailsExpanded by rememberSaveable(product.id, verification != null) { mutableStateOf(verification == null) }
    val scrollState = rememberScrollState()
    // Store rows limited to the fields the store details expose.
    val storeStocks = remember(details) {
        // Each field the details do not list in fields becomes null. For example, without
        // CatalogStoreField.StockDays every row's stockDays is null, and the legend then prints
        // only the stock. A null details or stores gives an empty list, which hides the legend.
        details?.stores?.map { state ->
            IlliquidsStoreStock(
                state.productId,
                state.store,
                state.stock.takeIf { details.fields.contains(CatalogStoreField.Stock) },
                state.stockDays.takeIf { details.fields.contains(CatalogStoreField.StockDays) },
                state.status.takeIf { details.fields.contains(CatalogStoreField.Status) },
                null,
            )
        } ?: emptyList()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.page)
            .padding(insets),
    ) {
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            NoSalesReportHeader(
                title = product.name,
                symbol = '\uf61c',
                count = null,
                back = back,
                home = home,
                font = storefrontFont,
                titleWeight = FontWeight.Medium,
            )
        }
        // weight(1f) lets the body take all the height left under the header. The two
        // drawWithContent steps below depend on their order.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(product.id) {
                    // Keying on product.id restarts the gesture detector for a new product, so the
                    // callback does not hold stale state.
                    detectTapGestures(onLongPress = { actionsVisible = true })
                }
                .semantics {
                    // This gives accessibility services a click action that opens the same overlay
                    // as the long press. Returning true reports the action as handled.
                    contentDescription = actionsDescription
                    role = Role.Button
                    onClick(actionsDescription) {
                        actionsVisible = true
                        true
                    }
                }
                .drawWithContent {
                    // This outer step records everything drawn by the modifiers after it, scroll
                    // indicator included, into actionLayer and then draws that layer. The overlay
                    // can therefore show this snapshot of the body.
                    actionLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(actionLayer)
                }
                // Scroll indicator along the right edge.
                .drawWithContent {
                    drawContent()
                    val maximum = scrollState.maxValue
                    // A value of zero means the content fits. Int.MAX_VALUE is what ScrollState
                    // reports before its first measure, so neither case draws an indicator. In
                    // reportLayout the indicator appears only during a scroll.
                    val scrollable = maximum in 1..<Int.MAX_VALUE
                    if (scrollable && (!reportLayout || scrollState.isScrollInProgress)) {
                        val inset = 6.dp.toPx()
                        val trackHeight = (size.height - inset).coerceAtLeast(0f)
                        // The tab's share of the track equals the viewport's share of the total
                        // height. For example, a height of 600 px with maxValue 600 and a 6 px
                        // inset gives track 594 and tab 600·594/1200 = 297. The tab is held to at
                        // least 18dp and never longer than the track.
                        val tabHeight = (size.height * trackHeight / (size.height + maximum))
                            .coerceAtLeast(18.dp.toPx())
                            .coerceAtMost(trackHeight)
                        val thickness = 3.dp.toPx()
                        // The tab moves in proportion to the scroll offset. With the numbers above
                        // and value 300, y = 3 + 297·300/600 = 151.5 px, so the tab sits halfway
                        // down.
                        val y = 3.dp.toPx() + (trackHeight - tabHeight) * scrollState.value / maximum
                        // The 3dp-wide bar begins 5dp from the right edge, which leaves a 2dp gap.
                        drawRoundRect(
                            color = if (palette.dark) Color.White.copy(alpha = 0.50f)
                            else Color.Black.copy(alpha = 0.35f),
                            topLeft = Offset(size.width - 5.dp.toPx(), y),
                            size = Size(thickness, tabHeight),
                            cornerRadius = CornerRadius(thickness / 2f, thickness / 2f),
                        )
                    }
                },
        ) {
            // Only the report layout looks for a store row, the one whose store equals
            // context.report. It is null when no row matches or when stores is null.
            val selectedStore = if (reportLayout && details != null)
                details.stores?.firstOrNull { it.store == context.report }
            else
                null
            // The same content block is built once here and placed by either layout.
            val content: @Composable () -> Unit = {
                productDetailContent(
                product = product,
                palette = palette,
                lookupDescription = lookupDescription,
                verificationNameScale = verificationNameScale,
                reportLayout = reportLayout,
                detailsExpanded = detailsExpanded,
                selectedStore = selectedStore,
                details = details,
                lookupProductName = { lookupProductName = it },
                reportSummary = reportSummary,
                )
            }
            // In this layout the content sits above a weighted column. Only the verification slot
            // scrolls, and the indicator tracks that column.
            if (reportLayout) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                ) {
                    content()
                    Spacer(Modifier.height(12.dp))
                    // weight(1f) gives the scroller a bounded height inside the fillMaxSize
                    // column. Without a bound, verticalScroll would have nothing to scroll within.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(scrollState),
                    ) {
                        verification?.invoke()
                    }
                }
            } else {
                // Here the whole column scrolls, and its bottom padding keeps the last item off
                // the edge.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                ) {
                    content()
                    if (verification != null && !reportLayout) {
                        // The label switches between hide and show to match the current state.
                        // Tapping it flips detailsExpanded, and the saveable state keeps that
                        // choice.
                        val toggleLabel = stringResource(
                            if (detailsExpanded) R.string.illiquids_hide_product_details
                            else R.string.illiquids_show_product_details,
                        )
                        Text(
                            text = toggleLabel,
                            color = Color(0xFF007AFF),
                            fontFamily = storefrontFont,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .clickable(role = Role.Button) { detailsExpanded = !detailsExpanded }
                                .padding(vertical = 10.dp),
                        )
                    }
                    // The legend needs both the expanded state and at least one store row.
                    if (detailsExpanded && storeStocks.isNotEmpty()) {
                        ArtLegendTarget(ArtLegendTip.StoreCoverage) {
                            storeCoverageLegend(
                                stocks = storeStocks,
                                context = context,
                                palette = palette,
                            )
                        }
                    }
                    if (detailsExpanded && details != null) {
                        Spacer(Modifier.height(8.dp))
                        // The table receives the page's scroll state along with the details and
                        // sales.
                        CatalogStoreTable(
                            details = details,
                            sales = sales,
                            context = context,
                            pageScroll = scrollState,
                            palette = palette,
                        )
                    }
                    // The verification slot always comes last, after any details.
                    verification?.invoke()
                }
            }
        }
    }
    // The sheet stays composed while a name is set. Its close callback clears the name, and that
    // removes the sheet.
    lookupProductName?.let { name ->
        CatalogInternetLookup(
            text = name,
            palette = palette,
            close = { lookupProductName = null },
            label = lookupDescription,
        )
    }
    // The overlay is always composed. It gets a product and layer pair only while actionsVisible
    // is true, and null otherwise.
    CatalogProductActionOverlay(
        product = product.takeIf { actionsVisible }?.let { it to actionLayer },
        palette = palette,
        model = model,
        videoChat = videoChat,
        note = note,
        showCard = false,
        density = 2f,
        close = { actionsVisible = false },
    )
}

/**
 * Emits the name, the identity card, the optional report summary and the description. The name and
 * the card both report lookups through lookupProductName.
 */
@Composable
private fun productDetailContent(
    product: CatalogProduct,
    palette: TaskPalette,
    lookupDescription: String,
    verificationNameScale: Float,
    reportLayout: Boolean,
    detailsExpanded: Boolean,
    selectedStore: StockActualizationState?,
    details: CatalogStoreDetails?,
    lookupProductName: (String?) -> Unit,
    reportSummary: (@Composable () -> Unit)?,
) {
    // verificationNameScale multiplies the 18sp base, so a scale of 1.5 gives 27sp.
    Text(
        text = product.name,
        color = palette.ink,
        fontFamily = storefrontFont,
        fontSize = 18.sp * verificationNameScale,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .padding(top = 2.dp)
            .semantics {
                // The lookup here is reachable only through the accessibility click action,
                // because the modifier adds no pointer handling.
                contentDescription = lookupDescription
                role = Role.Button
                onClick(lookupDescription) {
                    lookupProductName(product.name)
                    true
                }
            },
    )
    // Metadata on the card follows detailsExpanded. A null details passes an empty field list.
    CatalogIdentityCard(
        product = product,
        palette = palette,
        lookupLabel = lookupDescription,
        nameScale = verificationNameScale,
        showMetadata = detailsExpanded,
        reportStock = selectedStore,
        reportFields = details?.fields ?: emptyList(),
        pickLookup = lookupProductName,
    )
    // The default layout adds spacing here, while the report layout adds its own 12dp spacer after
    // the content.
    if (!reportLayout) Spacer(Modifier.height(10.dp))
    if (selectedStore == null || reportLayout) reportSummary?.invoke()
    // The description is shown only when it is non-blank and details are expanded. A null
    // description shows nothing.
    product.description?.takeIf { it.isNotBlank() && detailsExpanded }?.let { description ->
        Spacer(Modifier.height(8.dp))
        DescriptionCard(description, palette)
    }
}

@Composable
private fun storeCoverageLegend(
    stocks: List<IlliquidsStoreStock>,
    context: CatalogStoreContext,
    palette: TaskPalette,
) {
    CatalogStoreLegend(
        stocks = stocks,
        context = context,
        palette = palette,
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .semantics(mergeDescendants = true) {},
    )
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun CatalogInternetLookup(
    text: String,
    palette: TaskPalette, close: () -> Unit,
    label: String
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(20.dp)
    val rowShape = RoundedCornerShape(14.dp)
    val webTint = if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    // skipPartiallyExpanded opens the sheet fully expanded. The transparent container and the null
    // drag handle let the column below draw its own card and handle bar.
    ModalBottomSheet(
        onDismissRequest = close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Transparent,
        scrimColor = Color(0x33000000),
        dragHandle = null,
        // 內容不套用任何 window insets。
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        // The shadow is added before the clip because a clip applied first would cut away the
        // shadow outside the rounded shape.
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
            // shadow 掛在 clip 之前（dropShadow-before-clip）。
            .dropShadow(shape, Shadow(30.dp, Color.Black.copy(alpha = if (palette.dark) 0.5f else 0.15f), offset = DpOffset(0.dp, 10.dp)))
            .clip(shape).background(palette.card),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(10.dp))
            // This small rounded bar stands in for the drag handle turned off above.
            Box(Modifier.size(40.dp, 4.dp).clip(CircleShape)
                .background(if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6)))
            // Long product names are cut to two centred lines with an ellipsis.
            Text(text, Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 12.dp),
                color = palette.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                fontFamily = storefrontFont, letterSpacing = (-0.2).sp, textAlign = TextAlign.Center, lineHeight = 17.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // 前綴 capsule 為固定的漸層色，不隨主題變色。
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(rowShape).background(webTint)
                .clickable(role = Role.Button, onClick = { close(); openCatalogWebSearch(context, text) })
                .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The row around this icon first calls close, which clears the caller's state, and
                // then calls openCatalogWebSearch with the product name and the current context.
                Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF3B82F6), Color(0xFF1D4ED8)))),
                    contentAlignment = Alignment.Center) {
                    ReportGlyph('\uf68d', Color.White, 18)
                }
                Text(label, Modifier.weight(1f), color = palette.ink,
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont, letterSpacing = 0.sp)
                // The trailing glyph is tinted to the theme, unlike the fixed gradient icon.
                ReportGlyph('\uf3d3', if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43), 16)
            }
            // Cancel only calls close and starts no search.
            Box(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 16.dp)
                .height(48.dp).clip(rowShape).background(webTint.copy(alpha = 0.6f))
                .clickable(role = Role.Button, onClick = close), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.cancel), color = if (palette.dark) Color(0xFFFF453A) else Color(0xFFFF3B30),
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont, letterSpacing = 0.sp)
            }
        }
    }
}

/** The product's description, in a card under its name. */
@Composable
private fun DescriptionCard(description: String, palette: TaskPalette) {
    Text(
        description,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.card).padding(12.dp),
        color = palette.ink,
        fontSize = 14.sp,
        fontFamily = storefrontFont,
    )
}

/** Which stores hold the product: each store's code with its stock (and days of stock), the context's stores first. */
@Composable
private fun CatalogStoreLegend(stocks: List<IlliquidsStoreStock>, context: CatalogStoreContext, palette: TaskPalette, modifier: Modifier = Modifier) {
    // The assigned store comes first, then the report store, and null entries are dropped. If both
    // are the same store, indexOf finds the first entry.
    val first = listOfNotNull(context.assigned, context.report)
    // Stores outside first get first.size as their key, which puts them after the prioritised
    // ones. sortedBy is stable, so they keep their incoming order. For example, with assigned A
    // and report B, the stocks [C, B, A] get keys [2, 1, 0] and sort to A, B, C.
    val ordered = stocks.sortedBy { stock -> first.indexOf(stock.store).let { if (it < 0) first.size else it } }
    Column(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Each value is rounded to a whole number with Locale.ROOT, so 12.6 prints as 13 whatever
        // the device locale. Missing values are skipped, and when both are null the line shows
        // only the store code.
        ordered.forEach { stock ->
            val amount = listOfNotNull(
                stock.stock?.let { String.format(java.util.Locale.ROOT, "%.0f", it) },
                stock.stockDays?.let { String.format(java.util.Locale.ROOT, "%.0f д.", it) },
            ).joinToString(" · ")
            // Prioritised stores use the ink colour and all others use the muted colour.
            Text("${stock.store}  $amount", color = if (stock.store in first) palette.ink else palette.muted, fontSize = 13.sp, fontFamily = storefrontFont)
        }
    }
}
