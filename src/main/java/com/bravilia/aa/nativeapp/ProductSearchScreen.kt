/*
 * Picks what a product search session shows from one SessionScreen.Search state and, except for
 * the price tag flow, returns early, in this order: scanner, photo gallery, product reports,
 * selected product detail, subgroup screen, and finally the search list. The list requests more
 * products when it is scrolled near its end and supports pull-to-refresh, sort and filter dialogs,
 * a long-press action overlay and a price sheet. CatalogSearchRow draws one product card; with
 * picking set it drops the snapshot, long-press menu and swipe. ProductInformation prints a
 * product's basic fields as plain text.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun ProductSearchScreen(screen: SessionScreen.Search, insets: PaddingValues, model: SessionViewModel) {
    // Registered before any early return, so Back closes the search whichever branch below is
    // drawn.
    BackHandler(onBack = model::closeSearch)
    val state = rememberLazyListState()
    // The list state is created before the early returns, so the list keeps its position while a
    // detail or subgroup is shown; only a change of catalogQuery sends it back to the top.
    LaunchedEffect(screen.catalogQuery) { state.scrollToItem(0, 0) }
    val holder = rememberSaveableStateHolder()
    // Ids of the current subgroup and every ancestor, found by following parent; for subgroup 12
    // under 3 this is {"12", "3"}, and it is empty when there is no subgroup.
    val activeCatalogIds = generateSequence(screen.subgroup) { it.parent }.map { it.id.toString() }.toSet()
    val retainedCatalogIds = remember { mutableStateOf(setOf<String>()) }
    // Drops saved state for subgroups that left the chain, so going up from 12 to 3 forgets 12's
    // state while 3 keeps its own; the ids match the keys given to SaveableStateProvider below.
    LaunchedEffect(activeCatalogIds) {
        (retainedCatalogIds.value - activeCatalogIds).forEach(holder::removeState)
        retainedCatalogIds.value = activeCatalogIds
    }
    // Drawn without returning, so the branches below still compose alongside it; the store falls
    // back to the profile's store code when no catalog store is chosen.
    screen.priceTag?.let { tag ->
        StorefrontPriceTagFlow(tag, screen.catalogStore ?: screen.home.session.profile.storeCode, StorefrontColors(artDarkTheme()), model)
    }
    screen.scanner?.let { scanner ->
        val settings = LocalMobileSettings.current
        // Replaces the whole screen while a scanner is active.
        BarcodeScannerScreen(
            scanner,
            screen.refreshing,
            insets,
            model::closeSearch,
            model::barcodeDetected,
            model::resumeBarcodeScanner,
            saveToPhotoGallery = true,
            continuous = settings["scanner_mode"] == "frame",
            scanDurationSeconds = (settings["scanner_duration"] as? Number)?.toInt() ?: 3,
            overlayOpacity = ((settings["scanner_overlay_opacity"] as? Number)?.toFloat() ?: 20f) / 100f,
        )
        return
    }
    // Falls back to the gallery of the screen being returned to, so the grid keys below stay the
    // same while a screen opened from the gallery is shown and the grid position survives the
    // return.
    val photoGallery = screen.photoGallery ?: (screen.returnTo as? SessionScreen.Search)?.photoGallery
    val galleryGrid = rememberSaveable(photoGallery?.id, saver = LazyGridState.Saver) { LazyGridState() }
    // Also keyed by album, so each album opens at its own position, separate from the overview
    // grid.
    val albumGrid = rememberSaveable(photoGallery?.id, photoGallery?.album, saver = LazyGridState.Saver) { LazyGridState() }
    screen.photoGallery?.let { gallery ->
        val gridState = if (gallery.album == null) galleryGrid else albumGrid
        CatalogPhotoGalleryScreen(gallery, gridState, insets, model)
        return
    }
    val reports = screen.productReports
    // Same fallback as the gallery: the returned-to screen's report id keeps the list position
    // alive.
    val reportsId = reports?.id ?: (screen.returnTo as? SessionScreen.Search)?.productReports?.id
    val reportState = rememberSaveable(reportsId, saver = LazyListState.Saver) { LazyListState() }
    if (reports != null) {
        CatalogProductReportsScreen(reports, reportState, insets, model)
        return
    }
    val group = screen.subgroup
    val selected = screen.selected
    // A null callback here is passed on to the detail, subgroup and overlay screens when the
    // messenger is unavailable for the session.
    val videoChat = if (model.messengerAvailable(screen.home.session)) model::openCatalogMessenger else null
    // Notes need both an online session and notes being available.
    val note = if (!screen.home.offline && model.notesAvailable(screen.home.session)) model::openCatalogProductNote else null
    if (selected != null) {
        // The key makes a new details flow whenever the product or session changes; the value is
        // null until the flow first emits.
        val details by key(selected.id, screen.home.session) {
            remember { model.catalogProductDetails(selected) }.collectAsStateWithLifecycle(initialValue = null)
        }
        val dailySales by key(selected.id, details) {
            // Stays null unless details are loaded and show daily sales. It first loads with
            // false, then, online only, with true; a null second result keeps the first value.
            // Keyed by details, so it reloads when they change.
            produceState<CatalogDailySales?>(null) {
                val loaded = details?.takeIf { it.showsDailySales } ?: return@produceState
                value = model.catalogDailySales(selected.id, loaded, false)
                if (!screen.home.offline) value = model.catalogDailySales(selected.id, loaded, true) ?: value
            }
        }
        CatalogProductDetail(
            selected,
            details,
            dailySales,
            CatalogStoreContext(screen.home.session.profile.storeCode, report = screen.catalogStore),
            insets,
            model::closeSearch,
            model::homeFromProductSearch,
            model,
            videoChat,
            note,
        )
        return
    }
    if (group != null) {
        // Each subgroup keeps its saved state under its id until the cleanup above removes it.
        holder.SaveableStateProvider(group.id.toString()) {
            CatalogSubgroupScreen(group, screen.catalogStore, screen.home.session.profile.storeCode, screen.catalogAccess.metrics, insets, model, videoChat, note, screen.subgroupSearch)
        }
        return
    }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // One remembered lambda clears focus and hides the keyboard; it is shared by the header, the
    // store picker, taps on the list and row clicks.
    val dismissKeyboard = remember(focus, keyboard) { { focus.clearFocus(); keyboard?.hide(); Unit } }
    val palette = TaskPalette(artDarkTheme())
    var sortOpen by rememberSaveable { mutableStateOf(false) }
    var filterOpen by rememberSaveable { mutableStateOf(false) }
    // Id and card snapshot of the long-pressed product. It uses plain remember because a
    // GraphicsLayer cannot be saved, and it is reset when the query or store changes.
    val flyingProduct = remember(screen.query, screen.catalogStore) { mutableStateOf<Pair<String, GraphicsLayer>?>(null) }
    // Saveable, so an open price sheet survives recreation; it is cleared by a new query or store.
    val priceSheetProduct = rememberSaveable(screen.query, screen.catalogStore) { mutableStateOf<String?>(null) }
    // Asks for more products once the list is scrolled close to its end
    LaunchedEffect(state) {
        snapshotFlow {
            state.layoutInfo.let {
                // True once the last visible index is within six of the end, e.g. with 50 items at
                // index 44 or later; distinctUntilChanged makes it call once per crossing, and
                // growing totalItemsCount turns it false again until the new end is reached.
                it.totalItemsCount > 0 && (it.visibleItemsInfo.lastOrNull()?.index ?: -1) >= it.totalItemsCount - 6
            }
        }.distinctUntilChanged().collect { shouldLoadMore -> if (shouldLoadMore) model.loadMoreProducts() }
    }
    Column(Modifier.fillMaxSize().background(palette.page).padding(insets), verticalArrangement = Arrangement.Top) {
        CatalogSearchHeader(screen, palette, model, { filterOpen = true }, { sortOpen = true }, dismissKeyboard)
        if (!screen.subgroupSearch) {
            // No count is shown while the first results load, so the picker never shows a number
            // for an empty, pending list.
            val count = screen.productCount.takeUnless { screen.products.isEmpty() && (screen.loading || screen.refreshing) }
            Box(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                CatalogStorePicker(screen.catalogAccess.stores, screen.catalogStore, count, dismissKeyboard, model::selectCatalogSearchStore)
            }
        }
        screen.message?.let { message -> Text(stringResource(message), Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = palette.muted) }
        // Tapping anywhere in the list area closes the keyboard.
        PullToRefreshBox(screen.refreshing, model::refreshProducts, Modifier.weight(1f).fillMaxWidth().pointerInput(focus, keyboard) { detectTapGestures { dismissKeyboard() } }) {
            // Skeleton cards appear only when nothing is loaded yet; during a refresh with
            // results, the old rows stay visible.
            if (screen.products.isEmpty() && (screen.loading || screen.refreshing)) CatalogLoadingCards(palette.dark)
            else LazyColumn(Modifier.fillMaxSize(), state, PaddingValues(start = 12.dp, end = 12.dp, bottom = if (screen.products.isEmpty()) 0.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (screen.products.isEmpty()) item { Box(Modifier.fillParentMaxHeight().fillMaxWidth(), contentAlignment = Alignment.Center) { CatalogEmpty(screen.query.isEmpty(), palette) } }
                // Rows are keyed by product id, which must be unique within products because
                // LazyColumn rejects duplicate keys.
                items(screen.products, key = { it.id }) { product ->
                    CatalogSearchRow(
                        product,
                        screen.catalogCards[product.id],
                        screen.home.session.profile.storeCode,
                        screen.catalogStore,
                        palette,
                        picking = false,
                        swipe = { forward -> model.swipeCatalogProduct(product, forward) },
                        menu = { layer -> flyingProduct.value = product.id to layer },
                        prices = { priceSheetProduct.value = product.id },
                        subgroupSearch = screen.subgroupSearch,
                    ) {
                        dismissKeyboard()
                        model.openCatalogProduct(product)
                    }
                }
            }
        }
    }
    if (sortOpen) {
        // The second argument tells the dialog whether the profile has an assigned store.
        CatalogSortDialog(screen.catalogSort, screen.home.session.profile.storeCode != null, { sortOpen = false }) {
            sortOpen = false
            model.sortCatalog(it)
        }
    }
    if (filterOpen) {
        // Gets options through the model using the current query paired with catalog access.
        CatalogFiltersSheet(screen.catalogFilters, screen.catalogAccess.metrics, screen.catalogQuery to screen.catalogAccess, model::catalogFilterOptions, model::filterCatalog, { filterOpen = false })
    }
    val flying = flyingProduct.value
    // The stored id is resolved against the current products; if the product is gone the overlay
    // gets null, and its dismiss clears the state.
    CatalogProductActionOverlay(
        flying?.let { (id, layer) -> screen.products.firstOrNull { it.id == id }?.to(layer) },
        palette,
        model,
        videoChat,
        note,
    ) { flyingProduct.value = null }
    priceSheetProduct.value?.let { id ->
        val price = screen.catalogCards[id]?.comparison
        if (price != null) CatalogPriceSheet(price, screen.products.firstOrNull { it.id == id }?.unit, palette) { priceSheetProduct.value = null }
    }
}

@Composable
private fun CatalogEmpty(noQuery: Boolean, palette: TaskPalette) {
    // Colours differ by theme; the light-theme values carry their own alpha.
    val ink = Color(if (palette.dark) 0xFFAEAEB2 else 0x993C3C43)
    val muted = if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43)
    val circle = RoundedCornerShape(18.dp)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(64.dp)
                .dropShadow(
                    circle,
                    Shadow(
                        radius = 16.dp,
                        color = Color.Black.copy(alpha = if (palette.dark) .3f else .06f),
                        offset = DpOffset(0.dp, 4.dp),
                    ),
                )
                .clip(circle)
                .background(palette.card),
            contentAlignment = Alignment.Center,
        ) { ReportGlyph(if (noQuery) '\uf61b' else '\uf4a5', muted, 28) }
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(if (noQuery) R.string.no_data else R.string.no_products),
            color = ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = storefrontFont,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(if (noQuery) R.string.catalog_no_data_hint else R.string.catalog_no_results_hint),
            color = muted,
            fontSize = 14.sp,
            fontFamily = storefrontFont,
            lineHeight = 17.sp,
        )
    }
}

@Composable
fun CatalogSearchRow(
    row: CatalogProduct,
    data: CatalogSearchCardData?,
    assigned: String?,
    selected: String?,
    palette: TaskPalette,
    picking: Boolean,
    swipe: (Boolean) -> Unit,
    menu: (GraphicsLayer) -> Unit,
    prices: () -> Unit,
    modifier: Modifier = Modifier,
    subgroupSearch: Boolean = false,
    open: () -> Unit,
) {
    val card = RoundedCornerShape(16.dp)
    val shadow = Color.Black.copy(alpha = if (palette.dark) 0.3f else 0.06f)
    val border = if (palette.dark) Color(0xFF38383A) else palette.border
    // Picking rows get no layer, which removes both the snapshot and the long-press menu.
    val capture = if (picking) null else rememberGraphicsLayer()
    // Records the card into the layer so the action menu can show a snapshot of it
    val recording = if (capture == null) Modifier else Modifier.drawWithContent { capture.record { this@drawWithContent.drawContent() }; drawLayer(capture) }
    // With a layer, a long press hands the recorded snapshot to menu and a click opens the
    // product; otherwise only click is wired.
    val action = if (capture != null) {
        Modifier.combinedClickable(
            role = Role.Button,
            onLongClickLabel = stringResource(R.string.catalog_product_actions),
            onLongClick = { menu(capture) },
            onClick = open,
        )
    } else {
        Modifier.clickable(role = Role.Button, onClick = open)
    }
    // Order matters: clip comes before recording so the snapshot is rounded, and recording comes
    // before background and border so the layer includes them; padding comes last so the whole
    // card is clickable and swipeable.
    Column(
        modifier
            .fillMaxWidth()
            .dropShadow(card, Shadow(radius = 4.dp, color = shadow, offset = DpOffset(0.dp, 2.dp)))
            .clip(card)
            .then(recording)
            .background(palette.card)
            .border(1.dp, border, card)
            .then(if (picking) Modifier else Modifier.reportCardSwipe(swipe, !row.subgroup2.isNullOrBlank()))
            .then(action)
            .padding(13.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            row.name,
            color = palette.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = storefrontFont,
            lineHeight = 19.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // Barcodes are split on commas and blanks dropped: "123, 456,,789" gives three codes.
        val barcodes = row.barcode.split(',').map { it.trim() }.filter(String::isNotEmpty)
        val first = barcodes.firstOrNull()
        // Several codes show the first plus a count of the rest, so the example shows "123" with 2
        // more.
        val barcode = if (first == null) null else if (barcodes.size > 1) stringResource(R.string.task_barcode_additional, first, barcodes.size - 1) else first
        // Without any barcode only the article number is shown.
        val code = if (barcode == null) {
            stringResource(R.string.product_article, row.id)
        } else {
            stringResource(R.string.illiquids_article_barcode, row.id, barcode)
        }
        Text(code, color = palette.ink.copy(alpha = .78f), fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = storefrontFont, lineHeight = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (data != null) {
            Spacer(Modifier.height(4.dp))
            CatalogCardMetrics(row, data, assigned, selected, palette, priceSearch = subgroupSearch)
            // When picking, tapping the price panel opens the product instead of the price sheet.
            data.comparison?.let { value -> CatalogPricePanel(value, palette, if (picking) open else prices) }
            data.dailySales?.let { sales ->
                Spacer(Modifier.height(8.dp))
                // Sales are shown only when the card data includes them, with the same store
                // context as the metrics.
                CatalogCardSales(row.id, sales, data.states, assigned, selected, palette, picking)
            }
        }
    }
}

@Composable
internal fun ProductInformation(product: CatalogProduct) {
    Text(product.name, style = MaterialTheme.typography.headlineSmall)
    HorizontalDivider()
    Text(stringResource(R.string.product_article, product.id))
    // The barcode is shown as stored, without the splitting the search row applies.
    product.barcode.takeIf(String::isNotEmpty)?.let { Text(stringResource(R.string.product_barcode, it)) }
    // Null levels are skipped, so category "A", subgroup1 null and subgroup2 "C" print "A / C";
    // empty strings are not skipped.
    val groups = listOfNotNull(product.category, product.subgroup1, product.subgroup2)
    if (groups.isNotEmpty()) Text(groups.joinToString(" / "))
    product.unit?.let { Text(stringResource(R.string.product_unit, it)) }
}
