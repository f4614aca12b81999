/*
 * Renders the analytics dashboard: a header with a full-sync button, a banner during a full sync,
 * a pull-to-refresh list of report cards, and a result dialog after a full sync. Three counts
 * (no-sales, illiquids, clusters) start from the session's cached values and reload through
 * loadDashboardProgress when the screen opens, on each later resume, and when a child route
 * advances a revision. A pull or the header button runs model.syncAnalyticsCatalog and then
 * reloads the counts. The flags isRefreshing, isPullRefreshing, syncProgress and syncEvent gate
 * these paths so only one sync runs at a time and a plain reload cannot overwrite synced counts.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Calls read with the refresh flag and passes its result to update. An SQLiteException from either
 * call is swallowed, so update is skipped when read fails. Any other exception, including
 * coroutine cancellation, reaches the caller.
 */
private suspend fun loadDashboardProgress(
    refresh: Boolean,
    read: suspend (Boolean) -> DashboardProgress,
    update: (DashboardProgress) -> Unit
) = try {
    update(read(refresh))
} catch (_: SQLiteException) {
    // A database error keeps the counts that are already shown.
}

@Composable
fun AnalyticsDashboard(
    screen: SessionScreen.NoSales,
    insets: PaddingValues,
    model: SessionViewModel
) {
    val home = screen.home
    val profile = home.session.profile
    // Built from artDarkTheme(); the cards below read palette.dark to choose every light or dark
    // colour.
    val palette = TaskPalette(artDarkTheme())
    // The list opens at the offset held in screen.dashboardScroll, and the saved state survives
    // recomposition.
    val scrollState = rememberScrollState(screen.dashboardScroll)
    // Every card click goes through this wrapper: it first stores scrollState.value with the
    // model, then runs the navigation lambda. It is keyed on model and scrollState, so the same
    // lambda instance is reused across recompositions.
    val rememberScroll = remember(model, scrollState) {
        { navigate: () -> Unit ->
            model.rememberAnalyticsScroll(scrollState.value)
            navigate()
        }
    }
    // Start from the counts cached for this session.
    var counts by remember(home.session) {
        // Keyed on home.session, so switching to another session resets the counts to that
        // session's cached values.
        mutableStateOf(model.cachedAnalyticsCounts(home.session))
    }
    // Scope tied to this composition; the sync job and the scroll animation launched in it are
    // cancelled when the dashboard leaves composition.
    val scope = rememberCoroutineScope()
    // True only while the opening load with refresh enabled runs. While set, it blocks the
    // revision reloads, the resume reload and startSync.
    var isRefreshing by remember(home.session) { mutableStateOf(false) }
    // True only during a pull (non-full) sync. It drives the PullToRefreshBox indicator and blocks
    // other syncs and plain reloads.
    var isPullRefreshing by remember(home.session) { mutableStateOf(false) }
    // Non-null only during a full sync. It shows the banner and the header spinner and marks a
    // full sync as running.
    var syncProgress by remember(home.session) {
        mutableStateOf<DashboardSyncProgress?>(null)
    }
    // Holds the Boolean result of a finished full sync until its dialog is dismissed. While it is
    // non-null, no new sync can start.
    var syncEvent by remember(home.session) { mutableStateOf<Boolean?>(null) }
    // False when offline or for a platform root. Then the opening load reads with refresh=false,
    // resume reloads stop, and syncs are refused.
    val syncEnabled = !home.offline && !profile.isPlatformRoot
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Loads all three counts concurrently inside coroutineScope, so it returns only when all three
    // have finished or failed. afterSync=true lets the results through even though the sync flags
    // are still set; they are cleared only in startSync's finally, after this returns.
    suspend fun loadCounts(refresh: Boolean, afterSync: Boolean = false) {
        coroutineScope {
            // Outside a sync, results are dropped while a pull or a sync is running.
            fun show(update: (AnalyticsDashboardCounts) -> AnalyticsDashboardCounts) {
                // Example: a resume reload is in flight when a pull starts and sets
                // isPullRefreshing. That reload's results are dropped, so they cannot replace the
                // counts the sync is about to load. The sync's own reload passes afterSync=true
                // and is not dropped.
                if (!afterSync && (isPullRefreshing || syncProgress != null)) return
                // Each update copies the counts current at arrival time, so the three concurrent
                // results merge field by field instead of overwriting one another.
                counts = update(counts)
            }

            // The job is kept so that the clusters load can wait for it.
            val noSales = launch {
                loadDashboardProgress(refresh, { model.noSalesProgress(home, it) }) { progress ->
                    show { it.copy(noSales = progress) }
                }
            }
            // Runs in parallel with the no-sales load.
            launch {
                loadDashboardProgress(refresh, { model.analyticsIlliquidsProgress(home, it) }) { progress ->
                    show { it.copy(illiquids = progress) }
                }
            }
            launch {
                // The clusters read starts only after the no-sales load has ended, whether it
                // succeeded or its SQLiteException was swallowed.
                noSales.join()
                loadDashboardProgress(refresh, { model.clustersProgress(home, it) }) { progress ->
                    show { it.copy(clusters = progress) }
                }
            }
        }
    }

    // Runs on first composition and again when the session or syncEnabled changes; the previous
    // run is cancelled. With sync enabled, isRefreshing stays true until the refreshing load ends.
    // Without sync, the counts load from local data and the flag stays false.
    LaunchedEffect(home.session, syncEnabled) {
        isRefreshing = syncEnabled
        try {
            // coroutineScope waits for the launched load. The finally block runs even when the
            // effect is cancelled, so isRefreshing cannot stay stuck at true.
            coroutineScope {
                launch { loadCounts(refresh = syncEnabled) }
            }
        } finally {
            isRefreshing = false
        }
    }

    // Reload only the affected count when a child route advances its revision.
    LaunchedEffect(
        home.session,
        screen.dashboardNoSalesRevision,
        isRefreshing,
        isPullRefreshing,
        syncProgress
    ) {
        // A revision of 0 means no child change yet, so nothing reloads. Because the flags are
        // keys, the effect also re-runs when a refresh or sync ends. Example: the revision is 3
        // and a full sync finishes, so syncProgress becomes null, the effect restarts, and
        // no-sales reloads once more.
        if (screen.dashboardNoSalesRevision > 0L && !isRefreshing && !isPullRefreshing &&
            syncProgress == null
        ) {
            // Writes counts directly rather than through loadCounts' show gate; the condition
            // above does the gating.
            loadDashboardProgress(false, { model.noSalesProgress(home, it) }) { progress ->
                counts = counts.copy(noSales = progress)
            }
        }
    }
    // Keyed only on the revision and isRefreshing. It calls analyticsIlliquidsProgress with its
    // default arguments and handles SQLiteException inline, the same way loadDashboardProgress
    // does.
    LaunchedEffect(home.session, screen.dashboardIlliquidsRevision, isRefreshing) {
        if (screen.dashboardIlliquidsRevision > 0L && !isRefreshing) {
            try {
                val progress = model.analyticsIlliquidsProgress(home)
                counts = counts.copy(illiquids = progress)
            } catch (_: SQLiteException) {
                // A database error keeps the counts that are already shown.
            }
        }
    }

    // Reload the counts each time the dashboard is resumed again.
    LaunchedEffect(home.session, syncEnabled, lifecycle) {
        // With sync disabled, no resume reloads are registered.
        if (syncEnabled) {
            // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels
            // it when the lifecycle drops below RESUMED. The flag skips the first entry, which the
            // opening-load effect already covers. Each later resume reloads local data unless the
            // opening refresh is still running.
            var resumed = false
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                if (resumed && !isRefreshing) {
                    loadCounts(refresh = false)
                }
                resumed = true
            }
        }
    }

    // The header button passes true (full sync) and a pull passes false. Nothing happens if sync
    // is disabled, any refresh or sync is running, or a result dialog is pending. The flag is set
    // before launch, so a second trigger in the same frame sees it and is ignored.
    val startSync: (Boolean) -> Unit = { fullSync ->
        if (syncEnabled && !isRefreshing && !isPullRefreshing &&
            syncProgress == null && syncEvent == null
        ) {
            if (fullSync) {
                syncProgress = DashboardSyncProgress.Preparing
            } else {
                isPullRefreshing = true
            }
            scope.launch {
                try {
                    // Progress reports update the banner only for a full sync; a pull shows just
                    // the pull indicator.
                    val synced = model.syncAnalyticsCatalog(home, fullSync) { progress ->
                        if (fullSync) syncProgress = progress
                    }
                    // Reloads with refresh=true. afterSync=true is needed because isPullRefreshing
                    // or syncProgress is still set at this point, and show would otherwise drop
                    // every result.
                    loadCounts(refresh = true, afterSync = true)
                    // Reached only if the sync and the reload complete without throwing. An
                    // exception from either skips the dialog, while finally still clears the
                    // flags.
                    if (fullSync) syncEvent = synced
                } finally {
                    // Clears both flags on success, failure or cancellation. This re-enables the
                    // button and the pull, and restarts the no-sales revision effect through its
                    // keys.
                    syncProgress = null
                    isPullRefreshing = false
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.page)
            .padding(insets)
    ) {
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Resolved here because stringResource is composable and cannot be called inside the
            // semantics block below.
            val refreshTitle = stringResource(R.string.sync_catalog)
            // The back action closes through model.closeNoSales; count and home are passed as
            // null.
            NoSalesReportHeader(
                title = stringResource(R.string.analytics),
                symbol = '\uf5c6',
                count = null,
                back = model::closeNoSales,
                home = null,
                extraAction = {
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0x194A90D9))
                            .semantics { contentDescription = refreshTitle }
                            .clickable(
                                enabled = syncEnabled && !isPullRefreshing &&
                                    syncProgress == null && syncEvent == null,
                                role = Role.Button
                            ) { startSync(true) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows the glyph when idle and a spinner during a full sync. The
                        // clickable check above mirrors startSync's guard except for isRefreshing;
                        // a tap during the opening refresh is still ignored by startSync.
                        if (syncProgress == null) {
                            ReportGlyph('\uf4e3', Color(0xFF4A90D9), 16)
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Color(0xFF4A90D9),
                                strokeWidth = 2.dp
                            )
                        }
                    }
                }
            )
        }
        // Appears only during a full sync, between the header and the list, and pushes the list
        // down.
        syncProgress?.let { DashboardSyncBanner(it, palette) }
        // Takes the remaining height through weight. Its indicator follows isPullRefreshing only,
        // so a full sync never shows it. A pull refused by startSync leaves the indicator hidden.
        PullToRefreshBox(
            isRefreshing = isPullRefreshing,
            onRefresh = { startSync(false) },
            modifier = Modifier.weight(1f)
        ) {
            // Scrolls with the state whose offset rememberScroll saves and screen.dashboardScroll
            // restores.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                BasicText(
                    text = "Разделы",
                    modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
                    style = TextStyle(
                        color = palette.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = storefrontFont,
                        letterSpacing = (-0.3).sp
                    )
                )
                // Checked against each flag: a platform root sees only the culinary report card.
                // An organization root sees that card plus the cards in this block and the later
                // block. Other users see every card except the culinary one, subject to the
                // per-card flags.
                if (!profile.isPlatformRoot) {
                    val searchTitle = stringResource(R.string.no_sales_search)
                    // Screen-reader shortcuts: one action opens the live search, and one per
                    // listed filter opens the no-sales report with that filter. Each goes through
                    // rememberScroll and returns true to report the action as handled. The filter
                    // labels are resolved during composition inside the inline map.
                    val actions = listOf(
                        CustomAccessibilityAction(searchTitle) {
                            rememberScroll { model.openNoSales(liveSearch = true) }
                            true
                        }
                    ) + listOf(
                        NoSalesFilter.Mixed,
                        NoSalesFilter.Printing,
                        NoSalesFilter.Absent,
                        NoSalesFilter.WithoutPhoto
                    ).map { filter ->
                        CustomAccessibilityAction(stringResource(filter.label)) {
                            rememberScroll { model.openNoSales(filter) }
                            true
                        }
                    }
                    // Status text and colour come from the loaded no-sales progress. A plain tap
                    // opens the report with no filter.
                    DashboardCard(
                        title = stringResource(R.string.picking_no_sales),
                        subtitle = "Товары магазина, которые не продаются",
                        icon = '\uf8b7',
                        start = 0xFFF97316,
                        end = 0xFFEF4444,
                        status = counts.noSales.label,
                        complete = counts.noSales.complete,
                        palette = palette,
                        navigate = rememberScroll,
                        modifier = Modifier.semantics { customActions = actions },
                        action = { model.openNoSales() }
                    )
                    // Its status follows counts.illiquids, which the opening load, the sync reload
                    // and the illiquids revision effect update.
                    DashboardCard(
                        title = stringResource(R.string.illiquids_title),
                        subtitle = "Проверка товаров отчёта по магазину",
                        icon = '\uf61c',
                        start = 0xFFF97316,
                        end = 0xFFEA580C,
                        status = counts.illiquids.label,
                        complete = counts.illiquids.complete,
                        palette = palette,
                        navigate = rememberScroll,
                        action = model::openIlliquids
                    )
                }
                if (profile.isOrganizationRoot ||
                    profile.isPlatformRoot
                ) {
                    // Fixed status, always shown as complete.
                    DashboardCard(
                        title = stringResource(R.string.culinary_daily_report),
                        subtitle = "Отгрузки, дозаказы и наличие по дням",
                        icon = '\uf5c6',
                        start = 0xFF467344,
                        end = 0xFF2F685C,
                        status = "По дням",
                        complete = true,
                        palette = palette,
                        navigate = rememberScroll,
                        action = model::openCulinaryDailyReport
                    )
                }
                if (!profile.isPlatformRoot) {
                    if (profile.canViewSalesDynamics) {
                        DashboardCard(
                            title = "Динамика продаж",
                            subtitle = "От проверки товара — к результату",
                            icon = '\uf8e0',
                            start = 0xFF6851D7,
                            end = 0xFF279DB0,
                            status = "До → после",
                            complete = true,
                            palette = palette,
                            navigate = rememberScroll,
                            action = model::openSalesDynamics
                        )
                    }
                    // Both archive cards depend on home.archiveAllowed.
                    if (home.archiveAllowed) {
                        DashboardCard(
                            title = "Аналитика Отс. Продаж",
                            subtitle = "Просмотр отчётов по магазинам",
                            icon = '\uf8d1',
                            start = 0xFF8B5CF6,
                            end = 0xFFA855F7,
                            status = "Готово",
                            complete = true,
                            palette = palette,
                            navigate = rememberScroll,
                            action = model::openNoSalesArchive
                        )
                        DashboardCard(
                            title = "Аналитика неликвидов",
                            subtitle = "История проверок по магазинам",
                            icon = '\uf8d1',
                            start = 0xFF8B5CF6,
                            end = 0xFFA855F7,
                            status = "Готово",
                            complete = true,
                            palette = palette,
                            navigate = rememberScroll,
                            action = model::openIlliquidsArchive
                        )
                    }
                    // Shown only with canSearch, although the clusters count is loaded in every
                    // loadCounts call.
                    if (profile.canSearch) {
                        DashboardCard(
                            title = stringResource(R.string.clustering_title),
                            subtitle = "Группировка товаров по кластерам",
                            icon = '\uf807',
                            start = 0xFF22C55E,
                            end = 0xFF16A34A,
                            status = counts.clusters.label,
                            complete = counts.clusters.complete,
                            palette = palette,
                            navigate = rememberScroll,
                            action = model::openClustering
                        )
                    }
                    // complete=false makes the status use the card's start colour and the other
                    // status glyph.
                    DashboardCard(
                        title = stringResource(R.string.storefront_title),
                        subtitle = "Выкладка и отчёты по витринам",
                        icon = '\uf805',
                        start = 0xFF8B5CF6,
                        end = 0xFF6D28D9,
                        status = "Выберите магазин и витрину",
                        complete = false,
                        palette = palette,
                        navigate = rememberScroll,
                        action = model::openStorefronts
                    )
                    DashboardCard(
                        title = stringResource(R.string.stock_actualization),
                        subtitle = "Проверка количества товаров на складе",
                        icon = '\uf61c',
                        start = 0xFF3B82F6,
                        end = 0xFF6366F1,
                        status = "Готово",
                        complete = true,
                        palette = palette,
                        navigate = rememberScroll,
                        action = model::openStockActualization
                    )
                }
            }
        }
    }
    // Shown after a full sync with its Boolean result and the profile's store code. Dismissing it
    // clears syncEvent, which allows syncs again. After a successful sync, the list also animates
    // back to the top in the remembered scope.
    syncEvent?.let { complete ->
        DashboardSyncDialog(complete, profile.storeCode, palette) {
            syncEvent = null
            if (complete) {
                scope.launch { scrollState.animateScrollTo(0) }
            }
        }
    }
}

/**
 * Draws one tappable report card; a tap calls navigate(action), so the scroll offset is saved
 * before action runs. Modifier order matters: dropShadow comes before clip so the shadow is not
 * clipped away, and clip comes before background, border and clickable so the fill and the ripple
 * keep the rounded corners.
 */
@Composable
private fun DashboardCard(
    title: String,
    subtitle: String,
    icon: Char,
    start: Long,
    end: Long,
    status: String,
    complete: Boolean,
    palette: TaskPalette,
    navigate: (() -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    action: () -> Unit
) {
    val startColor = Color(start)
    // Green when complete, otherwise the card's start colour. The same colour also tints the
    // status pill background.
    val statusColor = if (complete) Color(0xFF34C759) else startColor
    val cardColor = if (palette.dark) Color(0xFF2C2C2E) else Color.White
    // The border colour is shared by the card outline and the chevron box.
    val borderColor = Color(if (palette.dark) 0xFF3A3A3C else 0xFFD1D1D6)
    val chevronColor = if (palette.dark) Color(0xFF8E8E93) else Color(0x4C3C3C43)
    val rowShape = RoundedCornerShape(22.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .dropShadow(
                shape = rowShape,
                shadow = Shadow(
                    radius = 18.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) 0.28f else 0.06f),
                    offset = DpOffset(0.dp, 8.dp)
                )
            )
            .clip(rowShape)
            .background(cardColor)
            .border(0.6.dp, borderColor, rowShape)
            .clickable(role = Role.Button) { navigate(action) }
    ) {
        // Drawn first, so it sits behind the row. The 16dp/20dp offset pushes the 96-size glyph
        // past the bottom-end corner, where the card's clip cuts it off.
        ReportGlyph(
            icon,
            startColor.copy(alpha = if (palette.dark) 0.13f else 0.07f),
            96,
            Modifier
                .align(Alignment.BottomEnd)
                .offset(16.dp, 20.dp)
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val iconShape = RoundedCornerShape(14.dp)
            // A 48dp tile filled with a start-to-end gradient and a shadow tinted with the start
            // colour.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .dropShadow(
                        shape = iconShape,
                        shadow = Shadow(
                            radius = 12.dp,
                            color = startColor.copy(alpha = if (palette.dark) 0.3f else 0.35f),
                            offset = DpOffset(0.dp, 5.dp)
                        )
                    )
                    .background(Brush.linearGradient(listOf(startColor, Color(end))), iconShape),
                contentAlignment = Alignment.Center
            ) {
                ReportGlyph(icon, Color.White, 23)
            }
            // weight(1f) gives the text column all the width left between the icon tile and the
            // chevron. Longer text is cut with an ellipsis by DashboardLine rather than wrapped.
            Column(
                modifier = Modifier.weight(1f).padding(start = 16.dp, end = 8.dp)
            ) {
                DashboardLine(
                    text = title,
                    color = palette.ink,
                    fontSize = 16,
                    lineHeight = 20f,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = -0.2f
                )
                DashboardLine(
                    text = subtitle,
                    color = palette.muted,
                    fontSize = 13,
                    lineHeight = 15.6f,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 3.dp)
                )
                // Status pill: padding is applied after the background, so the tint covers the
                // inner padding around the glyph and text.
                Row(
                    modifier = Modifier
                        .padding(top = 9.dp)
                        .background(
                            statusColor.copy(alpha = if (palette.dark) 0.16f else 0.1f),
                            RoundedCornerShape(7.dp)
                        )
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The glyph depends on complete, and its colour matches the status text.
                    ReportGlyph(if (complete) '\uf3ff' else '\uf5c6', statusColor, 12)
                    DashboardLine(
                        text = status,
                        color = statusColor,
                        fontSize = 13,
                        lineHeight = 16f,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            val chevronShape = RoundedCornerShape(9.dp)
            // A 28dp chevron box filled with the card colour and outlined with the same border
            // colour as the card.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(cardColor, chevronShape)
                    .border(1.dp, borderColor, chevronShape),
                contentAlignment = Alignment.Center
            ) {
                ReportGlyph('\uf3d3', chevronColor, 13)
            }
        }
    }
}

/**
 * Single-line text in storefrontFont, with the plain number arguments converted to sp.
 * LineHeightStyle with Proportional alignment and Trim.None keeps the full line height above the
 * first line and below the last, so lines of different sizes keep predictable spacing. Overflow is
 * cut with an ellipsis.
 */
@Composable
private fun DashboardLine(
    text: String,
    color: Color,
    fontSize: Int,
    lineHeight: Float,
    fontWeight: FontWeight,
    modifier: Modifier = Modifier,
    letterSpacing: Float = 0f
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = fontSize.sp,
            fontWeight = fontWeight,
            fontFamily = storefrontFont,
            letterSpacing = letterSpacing.sp,
            lineHeight = lineHeight.sp,
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Proportional,
                trim = LineHeightStyle.Trim.None
            )
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
