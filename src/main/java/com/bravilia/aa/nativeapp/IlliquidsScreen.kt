package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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

/**
 * Shows one of three views in priority order: the gallery, then the selected product, then the
 * store list or positions list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun IlliquidsScreen(
    screen: SessionScreen.Illiquids,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    BackHandler(onBack = model::closeIlliquids)
    val dark = artDarkTheme()
    // The gallery wins over a selected product, so the early return skips everything below.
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
    val editable = model.canEditIlliquids(screen, rights = activeRights)

    if (open != null) {
        val printPrompt = editable && screen.editor?.printPrompt == true
        Box(Modifier.fillMaxSize()) {
            // While the print prompt is up, the screen under it is hidden from accessibility so
            // focus stays on the prompt.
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
                // Access is denied only when the rights explicitly set acrossStores to false and
                // the product is in another store. Missing rights, or rights from another session,
                // fall through to the product screen.
                if (rights?.acrossStores == false &&
                    open.store != screen.analytics.home.session.profile.storeCode
                ) {
                    Column(modifier = Modifier.fillMaxSize().background(background).padding(insets)) {
                        NoSalesReportHeader(
                            title = stringResource(R.string.illiquids_title),
                            icon = '\uf61c',
                            sub = null,
                            onClose = model::closeIlliquids,
                            onLeave = model::leaveIlliquids,
                            fontFamily = storefrontFont,
                        )
                        Text(
                            stringResource(R.string.access_denied),
                            color = foreground,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                } else {
                    // Report buttons are shown unless the rights explicitly turn them off.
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
            // Drawn after the content so it sits on top inside the Box.
            if (printPrompt) {
                StorefrontPrintFormat(
                    colors = StorefrontColors(dark),
                    onPrint = { model.finishIlliquidsPrint() },
                    onDone = model::finishIlliquidsPrint,
                    keepBoth = true,
                )
            }
        }
        return
    }

    // Falls back to the "all stores" label when no store is chosen or the code is not in the
    // overview.
    val accountName = overview?.stores?.firstOrNull { it.code == screen.store }?.title
    val storeTitle = stringResource(
        R.string.illiquids_store_title,
        accountName ?: stringResource(R.string.illiquids_all_stores),
    )
    // A null store means every store. The filter is not applied here, so these rows stay the same
    // while filters change.
    val baseRows = remember(overview, screen.store) {
        overview?.positions.orEmpty().filter { screen.store == null || it.store == screen.store }
    }
    val filteredRows = remember(baseRows, screen.filter) { baseRows.filter(screen.filter::matches) }
    // Grouped from all positions, ignoring both the chosen store and the filter.
    val positionsByStore = remember(overview) { overview?.positions.orEmpty().groupBy { it.store } }
    val title = if (screen.showingPositions) {
        storeTitle
    } else {
        stringResource(R.string.illiquids_title)
    }
    val listState = rememberLazyListState()
    val positionsScroll = rememberLazyListState()
    // Volta ao início da lista de posições quando a loja ou os filtros mudam.
    LaunchedEffect(screen.store, screen.filter, screen.acrossSelection) {
        if (screen.showingPositions) positionsScroll.scrollToItem(0)
    }

    // The list view that is not a positions view uses a tinted gradient. The other view uses a
    // gradient with both stops the same colour, which looks like a plain fill.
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
            // There is no subtitle until an overview exists. The positions view counts filtered
            // rows and the other view counts base rows. For example, with 40 base rows and 12
            // matching the filter, the positions view shows 12.
            val sub = if (overview == null) {
                null
            } else {
                reportPositionsLabel(if (screen.showingPositions) filteredRows.size else baseRows.size)
            }
            val pendingCount = overview?.pendingCount ?: 0
            // The positions view offers refresh only when not already loading. The other view
            // offers resume only when turns are pending. Otherwise there is no refresh action.
            val retry = when {
                screen.showingPositions && !screen.loading -> model::refreshIlliquids
                !screen.showingPositions && pendingCount > 0 -> model::resumeIlliquidsSync
                else -> null
            }
            NoSalesReportHeader(
                title = title,
                icon = '\uf61b',
                sub = sub,
                onClose = model::closeIlliquids,
                onLeave = model::leaveIlliquids,
                onRefresh = retry,
                syncingTurns = pendingCount,
                fontFamily = storefrontFont,
                tint = LocalOrganizationBranding.current?.primary?.let { Color(it) },
                titleWeight = FontWeight.Medium,
                subWeight = FontWeight.Normal,
                status = if (screen.showingPositions && screen.loading) ({ ReportSyncProgress() }) else null,
            )
        }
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
                // Disabled while loading so a retry does not start on top of a running load.
                TextButton(
                    onClick = model::refreshIlliquids,
                    enabled = !screen.loading,
                ) { Text(stringResource(R.string.try_again)) }
            }
        }
        if (screen.showingPositions) {
            // Counts come from the unfiltered rows, so the button badges do not shrink when a
            // filter is active.
            val stats = remember(baseRows) { ReportStoreStats(baseRows) }
            val uncheckedOnly = screen.filter == IlliquidsFilter.Unchecked
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReportFilterButton(
                    title = stringResource(R.string.illiquids_unchecked),
                    icon = '\uf402',
                    tint = Color(0xFFEF4444),
                    active = uncheckedOnly,
                    count = stats.total - stats.checked,
                    enabled = overview != null,
                    onToggle = remember(model, uncheckedOnly) { { model.setUncheckedFilter(uncheckedOnly) } },
                )
                ReportPhotoFilterButton(
                    withPhoto = stats.withPhoto,
                    withoutPhoto = baseRows.count(IlliquidsFilter.WithoutPhoto::matches),
                    enabled = overview != null,
                    onSet = remember(model, screen) { { filter -> model.applyNoSalesFilter(screen, filter) } },
                )
            }
            // The Unchecked filter is cleared from its own toggle, so only the other filters get
            // this button.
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
        PullToRefreshBox(
            isRefreshing = screen.loading && overview != null,
            onRefresh = model::refreshIlliquids,
            modifier = Modifier.fillMaxSize(),
        ) {
            illiquidsPullContent(
                illiquids = screen,
                report = overview,
                rowsByStore = positionsByStore,
                baseRows = baseRows,
                positionsScroll = positionsScroll,
                filteredRows = filteredRows,
                accent = accent,
                dark = dark,
                model = model,
                listState = listState,
                scope = this,
            )
        }
    }
}
