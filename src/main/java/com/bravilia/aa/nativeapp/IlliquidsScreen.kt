/*
 * Draws the illiquid-stock screens from a SessionScreen.Illiquids state and a SessionViewModel.
 * Control branches first to a photo gallery, then to one opened position, and otherwise to a store
 * directory or a position list. That list is narrowed by the selected store and then by the active
 * filter. Every user action calls back into the view model, which produces the next screen state
 * that this code redraws. Access rights come from a lifecycle-aware flow and count only when they
 * belong to the session shown on screen; they decide whether a position may be viewed and whether
 * its check form is editable.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.material3.Button
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.math.BigDecimal
import java.util.Locale

/**
 * Entry composable. Its order of checks matters: the gallery wins over everything, an opened
 * position wins over the lists, and each of these branches returns early so the list layout below
 * is never composed on top of it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun IlliquidsScreen(
    screen: SessionScreen.Illiquids,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    // Registered before the gallery's early return, so it is part of the composition in every
    // branch drawn from here.
    BackHandler(onBack = model::closeIlliquids)
    val dark = artDarkTheme()
    if (screen.gallery != null) {
        IlliquidsGalleryScreen(screen, insets, dark, model)
        return
    }
    val background = if (dark) Color(0xFF000000) else Color(0xFFF2F2F7)
    val foreground = if (dark) Color.White else Color(0xFF1C1C1E)
    val accent = Color(if (dark) 0xFFAEAEB2 else 0xFF6B6B73)
    val overview = screen.snapshot
    val open = screen.selected
    val activeRights by model.activeIlliquidsRights.collectAsStateWithLifecycle()
    // Editability is recomputed from the screen and the latest rights on each recomposition, so a
    // rights change can lock an open form without reopening it.
    val editable = model.canEditIlliquids(screen, rights = activeRights)

    if (open != null) {
        val printPrompt = editable && screen.editor?.printPrompt == true
        // The print prompt is drawn after the content inside the same Box, so it sits on top of
        // the position screen.
        Box(Modifier.fillMaxSize()) {
            // While the prompt is up, the content beneath has its semantics cleared, so
            // accessibility services reach only the prompt.
            val modalHost = if (printPrompt) {
                Modifier.clearAndSetSemantics { }
            } else {
                Modifier
            }
            Box(modalHost) {
                // Rights only count when they belong to the current session (identity check).
                val rights = activeRights
                    ?.takeIf { it.session === screen.analytics.home.session }
                    ?.rights
                // A null rights value, because no rights are loaded or they belong to another
                // session, never denies access. Denial needs acrossStores to be exactly false and
                // the position's store to differ from the profile's store code.
                if (rights?.acrossStores == false &&
                    open.store != screen.analytics.home.session.profile.storeCode
                ) {
                    Column(modifier = Modifier.fillMaxSize().background(background).padding(insets)) {
                        NoSalesReportHeader(
                            title = stringResource(R.string.illiquids_title),
                            symbol = '\uf61c',
                            count = null,
                            back = model::closeIlliquids,
                            home = model::leaveIlliquids,
                            font = storefrontFont,
                        )
                        Text(
                            stringResource(R.string.access_denied),
                            color = foreground,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                } else {
                    // Null rights count as showing the buttons. This value is later inverted into
                    // the form's read-only flag, so hiding report buttons also makes the check
                    // form read-only.
                    val showReportButtons = rights?.showReportButtons != false
                    IlliquidsProductScreen(
                        screen,
                        open,
                        insets,
                        model,
                        accent,
                        editable,
                        showReportButtons,
                    )
                }
            }
            if (printPrompt) {
                // Confirming writes the chosen format's wire name and the count (widened to Long)
                // into the editor and clears printPrompt, which removes this overlay on the next
                // recomposition.
                StorefrontPrintFormat(
                    colors = StorefrontColors(dark),
                    confirm = { format, count -> model.editIlliquidsFields { it.copy(tagType = format.wireName, tagQuantity = count.toLong(), printPrompt = false) } },
                    close = model::finishIlliquidsPrint,
                )
            }
        }
        return
    }

    // Null when no store is selected or the code isn't among the overview's stores; in both cases
    // the "all stores" text fills the title.
    val accountName = overview?.stores?.firstOrNull { it.code == screen.store }?.title
    val storeTitle = stringResource(
        R.string.illiquids_store_title,
        accountName ?: stringResource(R.string.illiquids_all_stores),
    )
    // A null screen.store keeps every position. A selected store keeps only its own positions, for
    // example 40 positions across stores A and B with store A selected leave A's 25.
    val baseRows = remember(overview, screen.store) {
        overview?.positions.orEmpty().filter { screen.store == null || it.store == screen.store }
    }
    // The filter runs on the store-narrowed rows, so filter counts and matches never include other
    // stores.
    val filteredRows = remember(baseRows, screen.filter) { baseRows.filter(screen.filter::matches) }
    // Grouped from all positions regardless of the selected store, because the directory needs
    // statistics for every store.
    val positionsByStore = remember(overview) { overview?.positions.orEmpty().groupBy { it.store } }
    val title = if (screen.showingPositions) {
        storeTitle
    } else {
        stringResource(R.string.illiquids_title)
    }
    // Two separate list states are kept: this one is handed on as the directory state, and
    // positionsScroll drives the position list. Each view therefore keeps its own scroll offset.
    val listState = rememberLazyListState()
    val positionsScroll = rememberLazyListState()
    // Volta ao início da lista de posições quando a loja ou os filtros mudam.
    LaunchedEffect(screen.store, screen.filter, screen.acrossSelection) {
        // Only the position list is reset; the directory keeps its scroll position.
        if (screen.showingPositions) positionsScroll.scrollToItem(0)
    }

    // The directory gets a two-colour gradient. Other views get a gradient whose two stops are the
    // same colour, which paints a flat background.
    val insetBrush = if (screen.showingDirectory) {
        Brush.verticalGradient(
            listOf(background, Color(if (dark) 0xFF0C0C10 else 0xFFFFF7ED)),
        )
    } else {
        Brush.verticalGradient(listOf(background, background))
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(insetBrush)
            .padding(insets),
    ) {
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // The subtitle count stays null until the overview loads. The positions view counts
            // filtered rows, for example 25 rows with 3 matching show 3, while the directory
            // counts the store-narrowed rows.
            val sub = if (overview == null) {
                null
            } else {
                reportPositionsLabel(if (screen.showingPositions) filteredRows.size else baseRows.size)
            }
            val pendingCount = overview?.pendingCount ?: 0
            // In the positions view the header action refreshes unless a load is running. In the
            // directory it resumes the sync only when pending items exist. Otherwise null is
            // passed.
            val retry = when {
                screen.showingPositions && !screen.loading -> model::refreshIlliquids
                !screen.showingPositions && pendingCount > 0 -> model::resumeIlliquidsSync
                else -> null
            }
            NoSalesReportHeader(
                title = title,
                symbol = '\uf61b',
                count = sub,
                back = model::closeIlliquids,
                home = model::leaveIlliquids,
                queue = retry,
                pending = pendingCount,
                font = storefrontFont,
                brandColor = LocalOrganizationBranding.current?.primary?.let { Color(it) },
                titleWeight = FontWeight.Medium,
                subtitleWeight = FontWeight.Normal,
                extraAction = if (screen.showingPositions && screen.loading) ({ androidx.compose.material3.CircularProgressIndicator(Modifier.padding(4.dp), strokeWidth = 2.dp) }) else null,
            )
        }
        // A message row appears only when the screen carries a message resource. Its retry button
        // stays disabled while a load runs.
        screen.message?.let { messageRes ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(messageRes),
                    color = accent,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = model::refreshIlliquids,
                    enabled = !screen.loading,
                ) { Text(stringResource(R.string.try_again)) }
            }
        }
        if (screen.showingPositions) {
            // The statistics come from the unfiltered store rows, so the button counts don't
            // shrink when a filter is applied. For example, 12 rows with 9 checked give an
            // unchecked count of 3.
            val stats = remember(baseRows) { ReportStoreStats(baseRows) }
            val uncheckedOnly = screen.filter == IlliquidsFilter.Unchecked
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The unchecked button toggles. Its callback is remembered against the current
                // active state so a tap flips between Unchecked and All.
                ReportFilterButton(
                    label = stringResource(R.string.illiquids_unchecked),
                    icon = '\uf402',
                    accent = Color(0xFFEF4444),
                    isActive = uncheckedOnly,
                    count = stats.total - stats.checked,
                    enabled = overview != null,
                    select = remember(model, uncheckedOnly) { { selectIlliquidsFilterToggle(model, uncheckedOnly) } },
                )
                // The callback is keyed on the whole screen because it reads the current filter to
                // decide whether a tap clears it.
                ReportPhotoFilterButton(
                    withPhoto = stats.withPhoto,
                    withoutPhoto = baseRows.count(IlliquidsFilter.WithoutPhoto::matches),
                    enabled = overview != null,
                    select = remember(model, screen) { { filter -> selectIlliquidsNoSalesFilter(model, screen, filter) } },
                )
            }
            // A clear-filter button appears only for the photo filters. Unchecked is cleared by
            // tapping its own toggle again.
            if (screen.filter != IlliquidsFilter.All && !uncheckedOnly) {
                TextButton(
                    onClick = { model.selectIlliquidsFilter(IlliquidsFilter.All) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                ) {
                    Text(
                        stringResource(
                            R.string.illiquids_clear_filter,
                            stringResource(screen.filter.label),
                            stringResource(R.string.no_sales_filter_all),
                        ),
                        fontFamily = storefrontFont,
                    )
                }
            }
        }
        // The pull indicator shows only for reloads over existing data. The first load, with no
        // overview yet, uses the centred spinner in the content instead.
        PullToRefreshBox(
            isRefreshing = screen.loading && overview != null,
            onRefresh = model::refreshIlliquids,
            modifier = Modifier.fillMaxSize(),
        ) {
            illiquidsPullToRefreshContent(
                illiquids = screen,
                overview = overview,
                rowsByStore = positionsByStore,
                rawRows = baseRows,
                listState = positionsScroll,
                filteredRows = filteredRows,
                textColor = accent,
                nameUk = dark,
                model = model,
                directoryListState = listState,
            )
        }
    }
}

/**
 * Passing true, the current unchecked-only state, selects All; passing false selects Unchecked.
 */
private fun selectIlliquidsFilterToggle(model: SessionViewModel, allSelected: Boolean) {
    model.selectIlliquidsFilter(if (allSelected) IlliquidsFilter.All else IlliquidsFilter.Unchecked)
}

/**
 * Maps the shared no-sales filter onto the illiquids filter, and any other value maps to All. For
 * example, with WithPhoto active, tapping WithPhoto again selects All.
 */
private fun selectIlliquidsNoSalesFilter(
    model: SessionViewModel,
    illiquids: SessionScreen.Illiquids,
    selected: NoSalesFilter,
) {
    val filter = when (selected) {
        NoSalesFilter.WithPhoto -> IlliquidsFilter.WithPhoto
        NoSalesFilter.WithoutPhoto -> IlliquidsFilter.WithoutPhoto
        else -> IlliquidsFilter.All
    }
    // Selecting the active filter again resets it.
    model.selectIlliquidsFilter(if (illiquids.filter == filter) IlliquidsFilter.All else filter)
}

/**
 * Picks one of three bodies: a spinner for the first load, the store directory, or the position
 * list.
 */
@Composable
private fun BoxScope.illiquidsPullToRefreshContent(
    illiquids: SessionScreen.Illiquids,
    overview: IlliquidsOverview?,
    rowsByStore: Map<String, List<IlliquidsPosition>>,
    rawRows: List<IlliquidsPosition>,
    listState: LazyListState,
    filteredRows: List<IlliquidsPosition>,
    textColor: Color,
    nameUk: Boolean,
    model: SessionViewModel,
    directoryListState: LazyListState,
) {
    // True only while nothing has been loaded yet; a reload over existing data falls through to
    // the other branches.
    val loading = illiquids.loading && overview == null
    when {
        loading ->
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
            )
        // If the directory is requested but no overview exists and no load is running, control
        // reaches the position list, which then shows the no-items message because all rows are
        // empty.
        illiquids.showingDirectory && overview != null -> {
            val storeStats = remember(rowsByStore) {
                rowsByStore.mapValues { ReportStoreStats(it.value) }
            }
            val totals = remember(rawRows) { ReportStoreStats(rawRows) }
            // A store with no positions has no statistics entry and so never counts as complete.
            // For example, 3 complete out of 5 stores pass the pair 3 to 5.
            val completedStores = overview.stores.count { storeStats[it.code]?.complete == true }
            val session = illiquids.analytics.home.session
            Column {
                ReportStoreOverviewCard(
                    title = session.organizationName,
                    stats = totals,
                    dark = nameUk,
                    enabled = true,
                    storeCount = completedStores to overview.stores.size,
                    modifier = Modifier.padding(
                        start = 12.dp,
                        top = 8.dp,
                        end = 12.dp,
                        bottom = 14.dp,
                    ),
                    onFilter = remember(model) {
                        { filter: IlliquidsFilter ->
                            if (filter == IlliquidsFilter.WithPhoto) {
                                // The with-photo filter opens the gallery across all stores. Any
                                // other filter opens the position list for all stores with that
                                // filter set.
                                model.openIlliquidsGallery(null)
                            } else {
                                model.selectIlliquidsStore(null, filter)
                            }
                        }
                    },
                )
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = directoryListState,
                    contentPadding = PaddingValues(
                        start = 12.dp,
                        end = 12.dp,
                        bottom = 30.dp,
                    ),
                ) {
                    // Store rows use the per-store statistics computed above from the full,
                    // ungrouped-by-selection position set.
                    IlliquidsScreenStoreItems(overview, nameUk, storeStats, session, model, textColor)
                }
            }
        }
        else ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = 12.dp,
                    top = 4.dp,
                    end = 12.dp,
                    bottom = 30.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One full-viewport item replaces the list when nothing matches. It tells "no
                // items" apart from "no matches" by whether the unfiltered rows are empty.
                if (filteredRows.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier.fillParentMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            IlliquidText(
                                stringResource(
                                    if (rawRows.isEmpty()) R.string.illiquids_no_items
                                    else R.string.illiquids_no_matches,
                                ),
                                textColor,
                                15,
                            )
                        }
                    }
                }
                // Keys must be unique within the list, so two positions sharing both store and
                // article would clash. PositionItem receives the whole filtered list and returns a
                // composable that is invoked at once with the item scope and index.
                itemsIndexed(
                    filteredRows,
                    // Store and article joined by a unit separator give a stable item key.
                    key = { _, position -> listOf(position.store, position.article).joinToString("\u001f") },
                ) { index, _ ->
                    PositionItem(filteredRows, illiquids, overview, nameUk, model)(this, index)
                }
            }
    }
}

// Lazy list content: the stores heading, one item per store keyed by its code,
// and a message when there are no stores.
private fun LazyListScope.IlliquidsScreenStoreItems(
    overview: IlliquidsOverview,
    plain: Boolean,
    storeMap: Map<String, ReportStoreStats>,
    session: Session,
    vm: SessionViewModel,
    textColor: Color,
) {
    // The heading is always emitted, even when there are no stores.
    item { IlliquidsStoresHeading(plain) }

    // Keys are the store codes, so each code must appear only once in the overview's store list.
    items(
        count = overview.stores.size,
        key = { overview.stores[it].code },
    ) { index ->
        StoreOverviewItem(
            overview.stores,
            storeMap,
            session,
            plain,
            vm,
        )(this, index)
    }
    // The empty-stores note follows the heading rather than replacing it.
    if (overview.stores.isEmpty()) {
        item {
            Box(
                modifier = Modifier.padding(20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                IlliquidText(
                    text = stringResource(R.string.illiquids_no_stores),
                    tint = textColor,
                    size = 15,
                )
            }
        }
    }
}

/**
 * Shows one position through the shared catalog product detail. When an editor is open it adds the
 * check form and suppresses daily sales.
 */
@Composable
private fun IlliquidsProductScreen(
    screen: SessionScreen.Illiquids,
    position: IlliquidsPosition,
    insets: PaddingValues,
    model: SessionViewModel,
    secondary: Color,
    canEdit: Boolean,
    showReportButtons: Boolean,
) {
    val home = screen.analytics.home
    // A placeholder product built from the position's own columns, with the article as its id. It
    // is shown until a richer product arrives, and it is rebuilt only when those columns change.
    val fallback = remember(position.article, position.name, position.barcode, position.unit) {
        CatalogProduct.fromRow(
            "",
            mapOf(
                "id" to position.article,
                "name" to position.name,
                "barcode" to position.barcode,
                "unit" to position.unit,
            ),
        )
    }
    // Starts with the placeholder and replaces it once with the view model's detail product. A
    // null result keeps the placeholder. The load restarts when the session, placeholder or store
    // changes.
    val product by produceState(fallback, home.session, fallback, position.store) {
        value = model.illiquidsDetailProduct(position)
            ?: fallback
    }
    // The key block drops the remembered flow and builds a new one when the session, product id or
    // store changes. The value is null until the flow emits.
    val details by key(home.session, fallback.id, position.store) {
        remember { model.catalogProductDetails(fallback) }.collectAsStateWithLifecycle(initialValue = null)
    }
    val editor = screen.editor
    // The details value and the editor's presence are part of the key, so sales reload when
    // details arrive and reset when the editor opens or closes.
    val sales by key(home.session, fallback.id, position.store, details, editor != null) {
        produceState<CatalogDailySales?>(null) {
            // Returning early leaves the value null, so no sales are shown while editing or when
            // the details don't allow daily sales.
            if (editor != null) return@produceState
            val storeDetails = details?.takeIf { it.showsDailySales } ?: return@produceState
            value = model.catalogDailySales(position.article, storeDetails, false)
            // Unless offline, a second load with the flag set replaces the first result when it yields sales.
            if (!home.offline) value = model.catalogDailySales(position.article, storeDetails, true) ?: value
        }
    }
    // The form slot is filled only while an editor is open; otherwise null is passed.
    val sync: (@Composable () -> Unit)? =
        if (editor != null) {
            { IlliquidsProductScreenBody(canEdit, editor, model, !showReportButtons, home) }
        } else {
            null
        }
    // The position lambda receives the details wrapped with rememberUpdatedState, so it always
    // reads the latest details without being recreated. The last two arguments change only with
    // the editor's presence.
    CatalogProductDetail(
        product,
        details,
        sales,
        CatalogStoreContext(home.session.profile.storeCode, position.store),
        insets,
        model::closeIlliquids,
        model::leaveIlliquids,
        model,
        null,
        null,
        sync,
        { IlliquidsProductScreenPosition(editor, position, secondary, rememberUpdatedState(details)) },
        editor != null,
        if (editor != null) 1.5f else 1.0f,
    )
}

/**
 * Without edit access the form is replaced by a notice. Admin status counts only when the profile
 * flag is exactly true, so a null flag means not admin.
 */
@Composable
private fun IlliquidsProductScreenBody(
    hasEditAccess: Boolean,
    editor: IlliquidsEditor,
    model: SessionViewModel,
    isReadOnly: Boolean,
    home: SessionScreen.Home,
) {
    when {
        !hasEditAccess -> Text(
            stringResource(R.string.illiquids_edit_access_revoked),
            modifier = Modifier.padding(14.dp),
        )
        else -> IlliquidsForm(
            editor = editor,
            model = model,
            isReadOnly = isReadOnly,
            isAdmin = home.session.profile.adminFlag == true,
        )
    }
}

/** The check form: showcase and tag, availability, request and exclusion, quarantine, photo; saved with its button. */
@Composable
private fun IlliquidsForm(editor: IlliquidsEditor, model: SessionViewModel, isReadOnly: Boolean, isAdmin: Boolean) {
    // Every control is locked while read-only or while a save is in progress.
    val enabled = !isReadOnly && !editor.saving
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        IlliquidsVerificationSelectors(editor, enabled, model)
        IlliquidsAvailabilitySelector(editor, enabled, model)
        IlliquidsVerificationActions(editor, enabled, model)
        // Each control writes back through editIlliquidsFields with a copy, so the editor state
        // stays in the view model.
        IlliquidsQuarantine(editor.quarantine, enabled) { value -> model.editIlliquidsFields { it.copy(quarantine = value) } }
        IlliquidsVerificationPhoto(editor, enabled, model)
        editor.message?.let { Text(stringResource(it), color = Color(0xFFEF4444)) }
        // In read-only mode the save button is left out entirely. Otherwise editor.canSave decides
        // whether it is enabled.
        if (!isReadOnly) {
            Button(onClick = model::saveIlliquidsCheck, enabled = editor.canSave, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.session_save))
            }
        }
    }
}

/**
 * Draws nothing while an editor is open. Otherwise it shows the position fields, then who checked
 * the position and when, each only if present.
 */
@Composable
private fun IlliquidsProductScreenPosition(
    editor: IlliquidsEditor?,
    position: IlliquidsPosition,
    textMuted: Color,
    catalogDetails: State<CatalogStoreDetails?>,
) {
    when {
        editor != null -> Unit
        else -> {
        val fields = catalogDetails.value?.fields
        IlliquidsPositionFields(position, textMuted, fields)
        position.check?.manager?.let { manager ->
            IlliquidText(stringResource(R.string.illiquids_checker, manager), textMuted, 14)
        }
        position.check?.checkedAt?.let { checkedAt ->
            IlliquidText(storefrontDateLabel(checkedAt), textMuted, 14)
        }
        }
    }
}

/**
 * Lists position facts line by line, skipping every absent value. A blank barcode is skipped as
 * well.
 */
@Composable
private fun IlliquidsPositionFields(
    item: IlliquidsPosition,
    secondary: Color,
    catalogFields: List<CatalogStoreField>? = null,
) {
    IlliquidText(stringResource(R.string.product_article, item.article), secondary, 13)
    item.barcode?.takeIf { it.isNotBlank() }?.let { barcode ->
        IlliquidText(stringResource(R.string.product_barcode, barcode), secondary, 13)
    }
    // Network SSR is printed as stored, while store SSR and price go through the two-decimal
    // formatter.
    item.networkSsr?.let { networkSsr ->
        IlliquidText(stringResource(R.string.illiquids_network_ssr, networkSsr), secondary, 13)
    }
    // Store-level values are shown only when the catalog has no field list or lists the field.
    item.storeSsr?.takeIf { catalogFields == null || catalogFields.contains(CatalogStoreField.Ssr) }?.let { storeSsr ->
        IlliquidText(stringResource(R.string.illiquids_store_ssr, illiquidsDecimal(storeSsr)), secondary, 13)
    }
    item.stock?.let { stock ->
        IlliquidText(stringResource(R.string.stock_actualization_stock, stockQuantity(stock)), secondary, 13)
    }
    item.price?.takeIf { catalogFields == null || catalogFields.contains(CatalogStoreField.Price) }?.let { price ->
        IlliquidText(stringResource(R.string.stock_actualization_price, illiquidsDecimal(price)), secondary, 13)
    }
    val checked = item.check?.checked == true
    // A pending check takes precedence over a confirmed one. For example, pending present and
    // checked true show the pending text in amber.
    val statusText = when {
        item.pending != null -> R.string.illiquids_pending_check
        checked -> R.string.illiquids_checked
        else -> R.string.illiquids_unchecked
    }
    // Amber while a check is pending, green once checked.
    val statusColor = when {
        item.pending != null -> Color(0xFFB45309)
        checked -> Color(0xFF16A34A)
        else -> secondary
    }
    IlliquidText(stringResource(statusText), statusColor, 13, FontWeight.SemiBold)
}

/**
 * Thin readers and writers of a Boolean state flag used by the check handlers below.
 */
private fun isIlliquidsChecked(state: MutableState<Boolean>): Boolean = state.value

private fun setIlliquidsChecked(state: MutableState<Boolean>, checked: Boolean) {
    state.value = checked
}

// Checking only sets the pending flag; unchecking saves at once.
private fun onIlliquidsCheckChanged(
    checked: Boolean,
    model: SessionViewModel,
    state: MutableState<Boolean>,
) {
    if (checked) {
        setIlliquidsChecked(state, true)
    } else {
        model.saveIlliquidsCheck()
    }
}

/**
 * Saves only when the flag was set, and clears it first, so a second confirmation without a new
 * check does nothing.
 */
private fun onIlliquidsConfirmed(model: SessionViewModel, state: MutableState<Boolean>) {
    if (isIlliquidsChecked(state)) {
        setIlliquidsChecked(state, false)
        model.saveIlliquidsCheck()
    }
}

/**
 * Shared text style for this screen. The line height is the font size plus 3, for example 13 gives
 * 16sp.
 */
@Composable
private fun IlliquidText(
    text: String,
    tint: Color,
    size: Int,
    weight: FontWeight = FontWeight.Medium,
) {
    Text(
        text = text,
        color = tint,
        fontFamily = storefrontFont,
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = (size + 3).sp,
    )
}

/**
 * Locale.ROOT keeps a dot as the decimal separator on every device locale. The value is rounded to
 * two places, for example 3.456 gives "3.46" and 2.0 gives "2.00".
 */
fun illiquidsDecimal(value: Double): String = String.format(Locale.ROOT, "%.2f", value)
