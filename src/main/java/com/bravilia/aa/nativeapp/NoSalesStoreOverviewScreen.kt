/*
 * Renders the no-sales store overview: a header, an optional data-source banner, an organization
 * totals card and a pull-to-refresh list of stores, or, while the screen carries a network filter,
 * a flat list of matching positions across all stores. All data comes from the
 * SessionScreen.NoSales value, and every user action is sent to a SessionViewModel call, such as
 * refreshing, selecting a store, filtering or leaving. The only local state is whether the totals
 * dialog is open and whether the running refresh was started by a pull. Both lists share
 * NoSalesStoreDetails to show a store's report date and rank marker. The totals dialog recounts
 * positions from the same overview each time it composes.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import kotlin.math.roundToInt

/**
 * Entry composable for the screen. It picks one of two bodies: the filtered positions list when
 * both a network filter and an overview are present, and otherwise the unfiltered store list. The
 * totals dialog is drawn outside the main Column so it can overlay everything.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NoSalesStoreOverviewContent(screen: SessionScreen.NoSales, model: SessionViewModel) {
    val overview = screen.overview
    // palette.dark from the app theme decides most of the alpha and colour choices below and in
    // the helper composables.
    val palette = TaskPalette(artDarkTheme())
    val filter = screen.networkFilter
    // With a network filter the title is that filter's label; without one it falls back to the
    // generic no-sales title.
    val title = stringResource(filter?.label ?: R.string.picking_no_sales)
    val refreshLabel = stringResource(R.string.refresh_warehouse)
    val analytics = screen.analyticsStatus
    // Set by the totals card's onOpen and cleared by the dialog's close callback. It is plain
    // remember, so it survives recomposition but not recreation of the composition.
    val statisticsOpen = remember { mutableStateOf(false) }

    // The pull indicator only shows for a refresh the user started by dragging.
    val pullRequested = remember { mutableStateOf(false) }
    // Keyed on refreshing, so it runs each time the flag changes. Clearing pullRequested when a
    // refresh ends means a later refresh started by the accessibility action or the header does
    // not show the pull indicator.
    LaunchedEffect(screen.refreshing) {
        if (!screen.refreshing) pullRequested.value = false
    }

    Column(
        Modifier
            .semantics(mergeDescendants = false) {
                // Returning false while a refresh is running reports the action as not performed
                // instead of starting a second refresh.
                customActions = listOf(
                    CustomAccessibilityAction(refreshLabel) {
                        // Same guard as the pull gesture.
                        if (screen.refreshing) false else {
                            model.refreshNoSales()
                            true
                        }
                    },
                )
            },
    ) {
        Box(Modifier.padding(horizontal = 4.dp)) {
            // The count subtitle is shown only without a filter. The queue entry is passed as null
            // when there are neither open nor completed drafts. The subtitle takes the analytics
            // accent colour for any kind other than Current, and the muted colour otherwise,
            // including when analytics is null.
            NoSalesReportHeader(
                title = title,
                symbol = '\uf8b7',
                count = if (filter == null) analytics?.let { subtitle(it) } else null,
                back = model::closeNoSales,
                home = model::leaveNoSales,
                queue = if (screen.drafts.isEmpty() && screen.completedDrafts.isEmpty()) null else model::openNoSalesQueue,
                pending = screen.drafts.size,
                subtitleColor = analytics?.takeIf { it.kind != NoSalesAnalyticsKind.Current }?.let {
                    // Preparing gets one accent; NotSynced and Stale share another accent that
                    // depends on the theme.
                    it.accent(palette.dark)
                } ?: palette.muted,
                offline = screen.offline,
                font = storefrontFont,
                // Slim spinner while refreshing; the list itself stays usable.
                extraAction = if (screen.refreshing) {
                    {
                        // Drawn as the header's extra action only while screen.refreshing is true;
                        // with null nothing extra is passed.
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = palette.muted,
                            strokeWidth = 2.dp,
                        )
                    }
                } else {
                    null
                },
                brandColor = LocalOrganizationBranding.current?.primary?.let { Color(it) },
                titleWeight = FontWeight.Medium,
                subtitleWeight = FontWeight.Normal,
            )
        }
        // Optional string resource id from the screen, shown as muted text under the header.
        screen.message?.let {
            Text(
                stringResource(it),
                color = palette.muted,
                fontFamily = storefrontFont,
            )
        }
        // Both values are required for the filtered list. A filter with a null overview falls
        // through to the unfiltered branch, which then shows the empty state or nothing.
        if (filter != null && overview != null) {
            NoSalesAcrossStores(
                overview = overview,
                filter = filter,
                palette = palette,
                refreshing = screen.refreshing,
                select = { model.selectNoSalesStore(it, filter) },
            )
        } else {
            // A null overview gives null totals, an empty store list and zero completed stores, so
            // the totals card is skipped and the list shows its empty state.
            val totals = overview?.totals
            val stores = overview?.stores.orEmpty()
            val completeStores = overview?.completedStores ?: 0
            // Organization branding, falling back to the session's organization name.
            val appName = LocalOrganizationBranding.current?.appName
                ?: screen.home.session.organizationName
            // Data-source diagnosis: cache age, or why it isn't there. Quiet
            // when everything is current.
            if (analytics != null && analytics.kind != NoSalesAnalyticsKind.Current) {
                // The banner appears for NotSynced, Preparing and Stale only.
                NoSalesAnalyticsBanner(status = analytics, dark = palette.dark)
            }
            // Organization-wide totals.
            if (totals != null && totals.total > 0) {
                // Shown only when there is at least one position in total. A filter tap is
                // converted by reportFilter before it reaches the model, and storeCount is the
                // pair of completed stores to all stores, for example 3 to 8.
                Box(Modifier.padding(top = 4.dp, bottom = 8.dp)) {
                    ReportStoreOverviewCard(
                        title = appName,
                        stats = totals,
                        dark = palette.dark,
                        enabled = true,
                        onFilter = { model.filterNoSalesAcrossStores(it.reportFilter()) },
                        storeCount = completeStores to stores.size,
                        onOpen = { statisticsOpen.value = true },
                    )
                }
            }
            // The indicator is visible only when the user pulled and the refresh is still running.
            // A pull during a running refresh is ignored and does not set pullRequested.
            PullToRefreshBox(
                isRefreshing = pullRequested.value && screen.refreshing,
                onRefresh = {
                    if (!screen.refreshing) {
                        // Set before starting the refresh so the indicator is already armed when
                        // refreshing turns true.
                        pullRequested.value = true
                        model.refreshNoSales()
                    }
                },
                modifier = Modifier.weight(1f),
            ) {
                // Holds the empty state, the heading row and one card per store, all inside the
                // pull-to-refresh area.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 10.dp),
                ) {
                    // The empty state is suppressed while refreshing, so a first load does not
                    // show a no-stores message before the data arrives.
                    if (stores.isEmpty() && !screen.refreshing) {
                        item { NoSalesStoresEmpty(palette) }
                    }
                    if (stores.isNotEmpty()) {
                        // Heading row with count chips. It only appears when there are stores, and
                        // its content description is set to the select-store label without merging
                        // the chips.
                        item {
                            val selectStoreLabel = stringResource(R.string.select_store)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics(mergeDescendants = false) { contentDescription = selectStoreLabel },
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                IlliquidsStoresHeading(palette.dark)
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // This chip shows the total number of stores as a plain
                                    // number.
                                    NoSalesCountChip(
                                        label = stores.size.toString(),
                                        icon = '\uf8b5',
                                        accent = Color(0xFFF97316),
                                        dark = palette.dark,
                                    )
                                    // The ready chip is added only when at least one store is
                                    // complete.
                                    if (completeStores > 0) {
                                        NoSalesCountChip(
                                            label = stringResource(R.string.no_sales_stores_ready, completeStores),
                                            icon = '\uf5cc',
                                            accent = Color(0xFF34C759),
                                            dark = palette.dark,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Items are keyed by store code, so codes must be unique in the list;
                    // LazyColumn rejects duplicate keys. Tapping a card opens that store with the
                    // All filter, regardless of any filter chosen on the totals card.
                    items(
                        stores,
                        key = { it.code },
                    ) { report ->
                        Card(
                            modifier = Modifier
                                .padding(vertical = 3.dp)
                                .fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            onClick = { model.selectNoSalesStore(report.code, NoSalesFilter.All) },
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(
                                    report.title,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Passes the report's own date; the filtered list does the same
                                // with store.reportDate.
                                NoSalesStoreDetails(report, report.reportDate, palette)
                                // A report with hit set also gets the own-store chip under its
                                // details.
                                if (report.hit) {
                                    NoSalesOwnStoreChip(palette.dark)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Requires a non-null overview as well. If the overview turns null while the dialog is open,
    // the dialog disappears but statisticsOpen stays true, so it shows again once an overview
    // returns.
    if (statisticsOpen.value && overview != null) {
        NoSalesTotalsSheet(
            overview = overview,
            palette = palette,
            close = { statisticsOpen.value = false },
        )
    }
}

/**
 * Accent for a status. Preparing has a fixed colour; every other kind, including Current, uses a
 * colour chosen by the theme.
 */
private fun NoSalesAnalyticsStatus.accent(dark: Boolean): Color =
    when (kind) {
        NoSalesAnalyticsKind.Preparing -> Color(0xFFF59E0B)
        else -> if (dark) Color(0xFFFF453A) else Color(0xFFFF3B30)
    }

/**
 * Short header subtitle for each analytics kind. Current and Stale insert the status date into
 * their strings, and Preparing chooses between two strings based on importing.
 */
@Composable
private fun subtitle(status: NoSalesAnalyticsStatus): String =
    when (status.kind) {
        NoSalesAnalyticsKind.NotSynced -> stringResource(R.string.no_sales_sync_missing)
        NoSalesAnalyticsKind.Current -> stringResource(R.string.no_sales_sync_date, status.date ?: "")
        NoSalesAnalyticsKind.Preparing -> stringResource(
            if (status.importing) R.string.no_sales_sync_importing else R.string.no_sales_sync_preparing,
        )
        NoSalesAnalyticsKind.Stale -> stringResource(R.string.no_sales_sync_stale, status.date ?: "")
    }

/**
 * Full-width tinted banner describing the data-source state. It returns before drawing anything
 * for Current, so it is empty even if a caller passes a current status.
 */
@Composable
private fun NoSalesAnalyticsBanner(status: NoSalesAnalyticsStatus, dark: Boolean) {
    val tint = status.accent(dark)
    // One rounded shape is used for both the background and the border so their corners line up.
    val border = RoundedCornerShape(12.dp)
    val message =
        when (status.kind) {
            NoSalesAnalyticsKind.NotSynced -> stringResource(R.string.no_sales_sync_missing_banner)
            NoSalesAnalyticsKind.Current -> return
            NoSalesAnalyticsKind.Preparing ->
                stringResource(
                    if (status.importing) R.string.no_sales_sync_importing_banner else R.string.no_sales_sync_preparing_banner,
                )
            NoSalesAnalyticsKind.Stale ->
                stringResource(R.string.no_sales_sync_stale_banner, status.date ?: "")
        }
    // Modifier order matters: the bottom padding sits outside the tinted area, and the inner
    // padding sits inside the border. The background is slightly stronger in the dark theme, while
    // the border uses the same alpha in both themes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(tint.copy(alpha = if (dark) 0.14f else 0.10f), border)
            .border(1.dp, tint.copy(alpha = 0.45f), border)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Preparing uses one glyph and all other kinds share another.
        ReportGlyph(
            if (status.kind == NoSalesAnalyticsKind.Preparing) '\uf403' else '\uf661',
            tint,
            18,
        )
        Text(
            message,
            modifier = Modifier.weight(1f),
            color = if (dark) tint else tint.copy(alpha = 0.95f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
            lineHeight = 17.55.sp,
        )
    }
}

/**
 * Small pill made of a glyph and a label in the accent colour over a faint fill of the same
 * accent. The fill alpha depends on the theme and the border alpha is fixed.
 */
@Composable
fun NoSalesCountChip(
    label: String,
    icon: Char,
    accent: Color,
    dark: Boolean,
) {
    val chip = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier
            .background(accent.copy(alpha = if (dark) 0.18f else 0.10f), chip)
            .border(1.dp, accent.copy(alpha = 0.28f), chip)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph(icon, accent, 12)
        Text(
            text = label,
            color = accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 13.sp,
        )
    }
}

/**
 * Marker shown on the user's own store card, with a theme-dependent colour for both the glyph and
 * the text.
 */
@Composable
private fun NoSalesOwnStoreChip(dark: Boolean) {
    val chip = if (dark) Color(0xFF5B7CF0) else Color(0xFF2B54C7)
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .background(chip.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uf76c', chip, 11)
        Text(
            stringResource(R.string.no_sales_my_store),
            color = chip,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Placeholder shown when the unfiltered list has no stores and no refresh is running, asking the
 * user to sync.
 */
@Composable
private fun NoSalesStoresEmpty(palette: TaskPalette) {
    val storeOrange = Color(0xFFF97316)
    val disc = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .background(storeOrange.copy(alpha = if (palette.dark) 0.22f else 0.16f), disc)
                .border(1.dp, storeOrange.copy(alpha = 0.25f), disc),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph('\uf8b5', storeOrange, 36)
        }
        Spacer(Modifier.height(18.dp))
        Text(
            stringResource(R.string.no_sales_no_stores),
            color = palette.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = storefrontFont,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(R.string.no_sales_sync_to_show_stores),
            color = palette.muted,
            fontSize = 14.sp,
            lineHeight = 19.sp,
            fontFamily = storefrontFont,
        )
    }
}

/**
 * Shows up to two lines for a store: the parsed report date, and a marker built from the store's
 * rank label and timing range. rawReportDate is parsed only when its value changes. reportDate is
 * null at least when the raw date is null, and in that case the date line is skipped.
 */
@Composable
private fun NoSalesStoreDetails(store: NoSalesStoreReport, rawReportDate: String?, palette: TaskPalette) {
    val reportDate = remember(rawReportDate) { rawReportDate?.let { NoSalesReportDate.parse(it) } }
    if (reportDate != null) {
        Text(
            reportDate.label,
            modifier = Modifier.padding(top = 1.dp),
            color = if (reportDate.yesterday) {
                if (palette.dark) Color(0xFFAEAEB2) else Color(0x993C3C43)
            } else {
                Color(0xFFFF453A)
            },
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            lineHeight = 20.sp,
        )
    }
    // rankLabel may return null, because the two parts are joined with listOfNotNull.
    val marketLabel = store.timing.rankLabel(store.rank)
    val fullInterval = store.timing.range
    // The range is left out for a known report date that is not yesterday's.
    val suffix = fullInterval.takeUnless {
        reportDate != null && !reportDate.yesterday
    }
    val expandedMarker = listOfNotNull(marketLabel, suffix)
        .joinToString(" ")
    // With no rank label and no range the marker row is not drawn at all.
    if (expandedMarker.isEmpty()) return
    // A complete store gets its own marker colour; otherwise the colour depends on the theme.
    val markerColor =
        if (store.stats.complete) {
            Color(0xFF34C759)
        } else if (palette.dark) {
            Color(0xFF8E8E93)
        } else {
            Color(0x4D3C3C43)
        }
    val markerStyle = TextStyle(
        color = markerColor,
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 19.sp,
    )
    // The measurer is used to test whether the full marker fits on one line before choosing what
    // to show.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uf8b7', markerColor, 17)
        BoxWithConstraints(Modifier.weight(1f)) {
            // The row's remaining width, in pixels, after the glyph. The measured text width is
            // compared against it in the same unit: for example, a 340 px marker in 300 px shows
            // the rank label alone. Without a rank label the full text is kept and ellipsized.
            val available = with(density) { maxWidth.roundToPx() }
            // Falls back to the rank alone when the full marker does not fit.
            val visibleNoSales =
                if (
                    marketLabel != null &&
                    textMeasurer.measure(expandedMarker, markerStyle, maxLines = 1)
                        .size.width > available
                ) marketLabel else expandedMarker
            Text(
                visibleNoSales,
                modifier = Modifier.clearAndSetSemantics {
                    contentDescription = expandedMarker
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = markerStyle,
            )
        }
    }
}

/**
 * Maps the totals card's filter to a report filter. Any value not listed, including one added
 * later, becomes All.
 */
private fun IlliquidsFilter.reportFilter(): NoSalesFilter =
    when (this) {
        IlliquidsFilter.Mixed -> NoSalesFilter.Mixed
        IlliquidsFilter.Printing -> NoSalesFilter.Printing
        IlliquidsFilter.Absent -> NoSalesFilter.Absent
        IlliquidsFilter.WithPhoto -> NoSalesFilter.WithPhoto
        IlliquidsFilter.WithoutPhoto -> NoSalesFilter.WithoutPhoto
        else -> NoSalesFilter.All
    }

/**
 * Flat list of the overview's positions that match the filter, each labelled with its product and
 * its store's details. Tapping a row passes that position's store code to select, and the caller
 * adds the filter.
 */
@Composable
private fun NoSalesAcrossStores(
    overview: NoSalesStoreOverview,
    filter: NoSalesFilter,
    palette: TaskPalette,
    refreshing: Boolean,
    select: (String) -> Unit,
) {
    // Lookup from store code to report. It is rebuilt only when the overview changes, and with
    // duplicate codes the last store wins.
    val storesByCode = remember(overview) { overview.stores.associateBy { it.code } }
    // Recomputed only when the overview or the filter changes, not on every recomposition.
    val positions = remember(overview, filter) { overview.positions.filter { filter.matches(it.row) } }
    // The empty message is drawn above the list and is hidden while refreshing. This branch has no
    // pull to refresh.
    if (positions.isEmpty() && !refreshing) {
        Text(
            stringResource(R.string.no_sales_filter_empty),
            color = palette.muted,
            fontFamily = storefrontFont,
        )
    }
    LazyColumn(
        contentPadding = PaddingValues(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keyed by row id, so ids must be unique across all stores' positions.
        items(
            positions,
            key = { it.row.id },
        ) { position ->
            val store = storesByCode[position.storeCode]
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { select(position.storeCode) }
                    .padding(vertical = 8.dp),
            ) {
                // Falls back to the product id when the product has no name.
                Text(
                    position.row.productName ?: position.row.productId,
                    color = palette.ink,
                    fontFamily = storefrontFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A position whose store code is not among the overview's stores shows only its
                // product line.
                if (store != null) {
                    NoSalesStoreDetails(store, store.reportDate, palette)
                }
            }
        }
    }
}

/**
 * Full-screen dialog with a bottom sheet of overview statistics. The fixed totals are read from
 * overview.totals, and the clean, problematic and missing-photo counts are counted from the
 * positions.
 */
@Composable
private fun NoSalesTotalsSheet(
    overview: NoSalesStoreOverview,
    palette: TaskPalette,
    close: () -> Unit,
) {
    val totals = overview.totals
    // clean counts clean positions; problematic counts positions that are checked but not clean;
    // photosPending asks each position whether it still needs a photo as of overview.today.
    val clean = overview.positions.count { it.clean }
    val problematic = overview.positions.count { it.checked && !it.clean }
    val photosPending = overview.positions.count { it.needsPhoto(overview.today) }
    // Pairs of a label resource and a value, shown in this order. The left count is total minus
    // checked: for example, 120 total and 45 checked gives 75.
    val rows = listOf(
        R.string.no_sales_store_total_stores to overview.stores.size,
        R.string.no_sales_store_total_complete to overview.completedStores,
        R.string.no_sales_store_total_positions to totals.total,
        R.string.no_sales_store_total_checked to totals.checked,
        R.string.no_sales_store_total_left to (totals.total - totals.checked),
        R.string.no_sales_store_total_clean to clean,
        R.string.no_sales_store_total_problems to problematic,
        R.string.no_sales_filter_mixed to totals.mixed,
        R.string.no_sales_store_total_printing to totals.printing,
        R.string.no_sales_filter_absent to totals.absent,
        R.string.no_sales_store_total_missing_photos to photosPending,
    )
    // Shared accent for the header glyph and every value in the rows.
    val styledValue = appBrandAccent(palette.dark)
    // usePlatformDefaultWidth = false lets the sheet span the screen width, and
    // decorFitsSystemWindows = false lets the content draw behind the system bars, which is why
    // the sheet pads itself with safeDrawing insets.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val systemSurface = LocalView.current
        // The dialog window is reached through the view's parent. If that parent is not a
        // DialogWindowProvider, the window is null and both adjustments below are skipped.
        val window = (systemSurface.parent as? DialogWindowProvider)?.window
        // Runs after every successful composition. It applies a stronger dim in the dark theme and
        // switches the status and navigation bar icons to the light-background style when the
        // theme is light.
        SideEffect {
            window?.setDimAmount(if (palette.dark) 0.47843137f else 0.2f)
            window?.let {
                val controller = WindowCompat.getInsetsController(it, systemSurface)
                controller.isAppearanceLightStatusBars = !palette.dark
                controller.isAppearanceLightNavigationBars = !palette.dark
            }
        }
        // Fills the dialog and aligns the sheet to the bottom. It supplies maxHeight for the
        // sheet's height cap.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Tapping outside the sheet closes it.
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(close) { detectTapGestures { close() } },
            )
            // Modifier order matters: the insets and the 12 dp margin stay outside the background,
            // heightIn caps the sheet before scrolling so longer content scrolls inside it, and
            // the 20 dp padding scrolls with the content. For example, a maxHeight of 800 dp caps
            // the sheet at 656 dp.
            Column(
                Modifier
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(12.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight * 0.82f)
                    .background(
                        if (palette.dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7),
                        RoundedCornerShape(22.dp),
                    )
                    // Taps on the sheet itself must not reach the dismiss layer.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ReportGlyph('\uf8b7', styledValue, 24)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.no_sales_store_statistics),
                        modifier = Modifier.weight(1f),
                        color = palette.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 24.sp,
                        letterSpacing = 0.sp,
                    )
                    val closeLabel = stringResource(R.string.kitchen_close)
                    // A 44 dp touch target with a button role and the close label for screen
                    // readers.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .semantics(mergeDescendants = false) { contentDescription = closeLabel }
                            .clickable(
                                role = Role.Button,
                                onClick = close,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        ReportGlyph('\uf36e', Color(0xFF0A84FF), 20)
                    }
                }
                Text(
                    stringResource(R.string.picking_no_sales),
                    color = palette.muted,
                    fontSize = 14.sp,
                    letterSpacing = 0.sp,
                    lineHeight = 19.sp,
                )
                Spacer(Modifier.height(6.dp))
                // The readiness ratio is shown as a whole percentage: 0.375 becomes 37.5, which
                // roundToInt turns into 38.
                Text(
                    stringResource(R.string.no_sales_store_readiness, (totals.ratio * 100).roundToInt()),
                    color = palette.muted,
                    fontSize = 14.sp,
                    letterSpacing = 0.sp,
                    lineHeight = 19.sp,
                )
                Spacer(Modifier.height(16.dp))
                // One label-and-value line per entry of rows, in list order, with the label taking
                // the remaining width.
                rows.forEach { row ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            stringResource(row.first),
                            modifier = Modifier.weight(1f),
                            color = palette.ink,
                            fontSize = 15.sp,
                            letterSpacing = 0.sp,
                            lineHeight = 20.sp,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            row.second.toString(),
                            color = styledValue,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.sp,
                            lineHeight = 26.sp,
                        )
                    }
                }
                // Muted footnote under the rows, always shown.
                Text(
                    stringResource(R.string.no_sales_store_overlap),
                    color = palette.muted,
                    fontSize = 12.sp,
                    letterSpacing = 0.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}
