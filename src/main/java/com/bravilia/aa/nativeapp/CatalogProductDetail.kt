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
    val palette = TaskPalette(dark = artDarkTheme())
    // This is saveable and keyed by product, so an open lookup survives recreation but is dropped
    // when the product changes.
    var lookupProductName by rememberSaveable(product.id) { mutableStateOf<String?>(null) }
    val lookupDescription = stringResource(R.string.catalog_product_lookup)
    val actionsDescription = stringResource(R.string.catalog_product_actions)
    val actionLayer = rememberGraphicsLayer()
    // This is not saveable, so the action overlay starts closed after recreation and for each new
    // product.
    var actionsVisible by remember(product.id) { mutableStateOf(false) }
    // The state is keyed on whether verification is present. Details start collapsed when there is
    // verification and expanded when there is none, and gaining or losing verification resets it.
    var detailsExpanded by rememberSaveable(product.id, verification != null) { mutableStateOf(verification == null) }
    val scrollState = rememberScrollState()
    // Store rows limited to the fields the store details expose.
    val storeStocks = remember(details) {
        // Values for fields the details do not expose become null instead of being shown. A null
        // stores list yields no rows.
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
                icon = '\uf61c',
                null,
                back = back,
                home = home,
                titleFont = storefrontFont,
                titleWeight = FontWeight.Medium,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .pointerInput(product.id) {
                    // A long press opens the actions. The semantics block below gives
                    // accessibility services the same action as a click.
                    detectTapGestures(onLongPress = { actionsVisible = true })
                }
                .semantics {
                    contentDescription = actionsDescription
                    role = Role.Button
                    onClick(actionsDescription) {
                        actionsVisible = true
                        true
                    }
                }
                .drawWithContent {
                    // This modifier sits outside the scroll indicator, so the recorded layer
                    // includes the indicator as well as the content. The same layer is handed to
                    // the action overlay, so recording must happen before it is drawn here.
                    actionLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(actionLayer)
                }
                // Scroll indicator along the right edge.
                .drawWithContent {
                    drawContent()
                    val maximum = scrollState.maxValue
                    // maxValue is Int.MAX_VALUE until the scroll container has been measured, and
                    // 0 when nothing overflows. Both are excluded, so the indicator only draws
                    // once there is real content to scroll.
                    val scrollable = maximum in 1..<Int.MAX_VALUE
                    // In report layout the indicator appears only while a scroll is in progress.
                    // Otherwise it shows whenever the content can scroll.
                    if (scrollable && (!reportLayout || scrollState.isScrollInProgress)) {
                        val inset = 6.dp.toPx()
                        val trackHeight = (size.height - inset).coerceAtLeast(0f)
                        // The tab length is the visible share of the content. Example: height 600
                        // px, inset 18 px (track 582 px), maxValue 1200 gives 600 * 582 / 1800 =
                        // 194 px. It never goes below 18 dp or above the track.
                        val tabHeight = (size.height * trackHeight / (size.height + maximum))
                            .coerceAtLeast(18.dp.toPx())
                            .coerceAtMost(trackHeight)
                        val thickness = 3.dp.toPx()
                        // The tab starts 3 dp down and travels the free track in proportion to the
                        // scroll. With the numbers above and value 600 that is 9 + 388 * 0.5 = 203
                        // px at 3x density.
                        val y = 3.dp.toPx() + (trackHeight - tabHeight) * scrollState.value / maximum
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
            // A store is only picked in report layout, matched against context.report. In the
            // other layout this stays null.
            val selectedStore = if (reportLayout && details != null)
                details.stores?.firstOrNull { it.store == context.report }
            else
                null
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
            // In report layout the product content stays fixed and only the verification column
            // uses scrollState. Elsewhere the whole column scrolls, so the indicator tracks
            // different content in each mode.
            if (reportLayout) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                ) {
                    content()
                    Spacer(Modifier.height(12.dp))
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
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                ) {
                    content()
                    if (verification != null && !reportLayout) {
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
                        // The table receives the outer scroll state so its rail follows the same
                        // scrolling column.
                        CatalogStoreTable(
                            details = details,
                            sales = sales,
                            context = context,
                            railState = scrollState,
                            palette = palette,
                        )
                    }
                    verification?.invoke()
                }
            }
        }
    }
    // The lookup dialog exists only while a name is set, and closing it clears the name.
    lookupProductName?.let { name ->
        CatalogInternetLookup(
            productName = name,
            palette = palette,
            close = { lookupProductName = null },
            lookupDescription = lookupDescription,
        )
    }
    // The overlay gets the product and snapshot layer only while actions are visible. Otherwise it
    // receives null.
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
    Text(
        text = product.name,
        color = palette.text,
        fontFamily = storefrontFont,
        fontSize = 18.sp * verificationNameScale,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .padding(top = 2.dp)
            .semantics {
                contentDescription = lookupDescription
                role = Role.Button
                onClick(lookupDescription) {
                    lookupProductName(product.name)
                    true
                }
            },
    )
    if (!reportLayout) Spacer(Modifier.height(10.dp))
    // Because selectedStore is null outside report layout, the summary always shows there when one
    // is supplied.
    if (selectedStore == null || reportLayout) reportSummary?.invoke()
    // The domain description only shows when details are expanded.
    domainDescription(product.attributes)?.takeIf { detailsExpanded }?.let { description ->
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

@OptIn(FlowPreview::class)
@Composable
private fun CatalogInternetLookup(
    productName: String,
    palette: TaskPalette,
    close: () -> Unit,
    lookupDescription: String,
) {
    var fullScreen by rememberSaveable(productName) { mutableStateOf(false) }
    var results by rememberSaveable(productName) { mutableStateOf<List<InternetLookupResult>?>(null) }
    var failure by rememberSaveable(productName) { mutableStateOf(false) }
    var completed = results != null
    val shape = if (fullScreen) RectangleShape else RoundedCornerShape(16.dp)
    // The backdrop is a fixed grey blended 55% toward the page colour, so it follows the theme.
    val background = lerp(Color(0xFF424242), palette.page, 0.55f)
    // This is keyed by name, so a different product restarts the lookup. The saveable states above
    // reset for it too.
    LaunchedEffect(productName) {
        // Updates are throttled to at most one per 100 ms window, so rapid partial results do not
        // recompose on every emission.
        assistantFlow(productName).sample(100L).collect {
            results = it
            if (it.isNotEmpty()) completed = true
        }
        // Once the flow finishes, a lookup that never emitted becomes an empty list. An empty
        // outcome is flagged as a failure.
        results = results.orEmpty()
        failure = results.isNullOrEmpty()
    }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = !fullScreen),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(if (fullScreen) 1f else 0.74f)
                .background(background, shape)
                .semantics {
                    contentDescription = lookupDescription
                    contentType = ContentType.Blocking
                }
                .artDismissOnRightDrag(close),
        ) {
            IconButton(
                onClick = { fullScreen = !fullScreen },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.OpenInFull,
                    contentDescription = null,
                    tint = palette.text,
                )
            }
            // The spinner shows until results arrive, with a cancel action that closes the dialog.
            if (!completed) {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ContentAssistantSpinner()
                    DPad(
                        label = stringResource(vox.nativeapp.generated.resources.Res.string.cancel),
                        glyph = '\uf658',
                        palette = palette,
                        fontFamily = storefrontFont,
                        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                        action = close,
                    )
                }
            } else if (!results.isNullOrEmpty()) {
                val queries = remember(results) {
                    // Every URL from every result is passed on as one flat list.
                    results.orEmpty().flatMap { it.allUrls }
                }
                NativeWebContent(
                    queries = queries,
                    palette = palette,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 44.dp, bottom = 21.dp),
                )
            } else if (failure) {
                // With no results at all, only a cancel action is offered.
                DPad(
                    label = stringResource(vox.nativeapp.generated.resources.Res.string.cancel),
                    glyph = '\uf658',
                    palette = palette,
                    fontFamily = storefrontFont,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(bottom = 16.dp),
                    action = close,
                )
            }
        }
    }
}
