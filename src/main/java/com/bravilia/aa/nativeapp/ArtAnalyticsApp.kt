package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.repeatOnLifecycle

/**
 * The root composable: provides the settings and the organization's branding to every screen and
 * shows the screen for the model's current SessionScreen.
 */
@Composable
fun ArtAnalyticsApp(model: SessionViewModel, exitApp: () -> Unit, requestCallScreenShare: () -> Unit = {}) {
    val settings by model.settings.values.collectAsState()
    val screen by model.mutableScreen.collectAsState()
    // A signed-in account shows its own organization's branding; before sign-in, the locked one.
    val branding by (screen.accountHome?.session?.branding ?: model.signInBranding).collectAsState()
    // Live culinary changes reload what is shown only while the app is in the foreground.
    LifecycleStartEffect(model) {
        model.culinaryReportsForeground = true
        onStopOrDispose { model.culinaryReportsForeground = false }
    }
    // Messenger: calls start, ring and go on only while the app is in the foreground.
    LifecycleStartEffect(model.messengerCalls) {
        model.messengerCalls.foreground(true)
        onStopOrDispose { model.messengerCalls.foreground(false) }
    }
    CompositionLocalProvider(
        LocalMobileSettings provides settings,
        LocalOrganizationBranding provides branding,
    ) {
        MaterialTheme(colorScheme = if (artDarkTheme()) darkColorScheme() else lightColorScheme()) {
            Surface(Modifier.fillMaxSize()) {
                // A Surface hands its children its own minimum size; in one Box the overlays below keep theirs.
                Box {
                val insets = WindowInsets.safeDrawing.asPaddingValues()
                // Catalog: where a chat's message input is drawn, which the quick search panel keeps clear of.
                var composerBounds by androidx.compose.runtime.remember { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
                // Home: the help overlay (a long press on a screen's header), left on each change of screen.
                val legend = androidx.compose.runtime.remember { ArtLegendController() }
                androidx.compose.runtime.LaunchedEffect(screen.javaClass) { legend.reset() }
                ArtLegendLayer(legend, insets) {
                when (val current = screen) {
                    SessionScreen.Starting -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    is SessionScreen.SignIn -> MobileSignInScreen(current, insets, branding, model::signIn)
                    is SessionScreen.Home -> MobileHomeScreen(current, insets, model, exitApp)
                    is SessionScreen.Settings -> MobileSettingsScreen(current, insets, model)
                    is SessionScreen.Weather -> WeatherScreen(current, insets, model)
                    is SessionScreen.Instruction -> InstructionScreen(current, insets, model)
                    is SessionScreen.UpdateHistory -> MobileUpdateHistory(insets, model::closeUpdateHistory)
                    is SessionScreen.Archive -> ArchiveScreen(current, model)
                    is SessionScreen.Warehouse -> WarehouseScreen(model, current, current.snapshot.items, current.snapshot, insets, TaskPalette(artDarkTheme()))
                    is SessionScreen.CulinaryEffectiveness -> CulinaryDailyReportScreen(current, insets, model)
                    // Kitchen and culinary administration
                    is SessionScreen.Kitchen -> {
                        BackHandler(onBack = model::closeKitchen)
                        // The plan refreshes every 20 seconds while the screen is resumed.
                        val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
                        androidx.compose.runtime.LaunchedEffect(owner, model) {
                            owner.lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.RESUMED) { model.keepKitchenUpdated() }
                        }
                        val access = current.home.session.culinaryAccess.collectAsState()
                        KitchenScreenContent(kitchenColors(artDarkTheme()), insets, current, model, "ru", culinaryDay(), access)
                    }
                    is SessionScreen.CulinaryAdministration -> CulinaryAdministrationScreen(current, insets, model)
                    is SessionScreen.CulinaryAssortment -> CulinaryAssortmentScreen(current, insets, model)
                    // Culinary
                    is SessionScreen.Culinary -> CulinaryOverviewScreen(current, insets, model)
                    // Administration
                    is SessionScreen.ManagedUsers -> ManagedUsersScreen(current, insets, model)
                    is SessionScreen.MaintenanceAdmin -> MaintenanceAdministrationScreen(current, insets, model)
                    is SessionScreen.RolePermissions -> RolePermissionsScreen(current, insets, model)
                    is SessionScreen.EmergencyAdmin -> EmergencyAdministrationScreen(current, insets, model)
                    is SessionScreen.PlatformOrganizations -> PlatformOrganizationsScreen(current, insets, model)
                    is SessionScreen.Storefronts -> StorefrontsScreen(current, insets, model)
                    // --- Catalog ---
                    is SessionScreen.Search -> ProductSearchScreen(current, insets, model)
                    // --- Messenger ---
                    is SessionScreen.Messenger -> MessengerScreen(current, insets, model) { composerBounds = it }
                    // --- Notes and store tasks ---
                    is SessionScreen.Notes -> NotesScreen(current, model)
                    is SessionScreen.NoteDraft -> NoteDraftScreen(current, model)
                    is SessionScreen.Tasks -> StoreTasksScreen(current, model)
                    is SessionScreen.InstructionPractice -> InstructionPracticeScreen(current, insets, model)
                    is SessionScreen.NoSalesHistory -> NoSalesHistoryScreen(current, model)
                    // --- Analytics ---
                    is SessionScreen.NoSales if !current.open -> AnalyticsDashboard(current, insets, model)
                    is SessionScreen.StockActualization -> StockActualizationScreen(current, insets, model)
                    is SessionScreen.Illiquids -> IlliquidsScreen(current, insets, model)
                    is SessionScreen.SalesDynamics -> SalesDynamicsScreen(current, insets, model)
                    is SessionScreen.Clustering -> ClusteringScreen(current, insets, model)
                    // Illiquids analytics: the report dates, a day's stores, their checked positions.
                    is SessionScreen.IlliquidsHistory -> Box(Modifier.fillMaxSize().background(TaskPalette(artDarkTheme()).page).padding(insets)) {
                        BackHandler { model.closeIlliquidsHistory() }
                        IlliquidsHistoryScreen(current, false, TaskPalette(artDarkTheme()), model, false, false)
                        current.photo?.let { IlliquidsHistoryPhotoPreview(it, model) }
                    }
                    // --- No sales --- the open report; NoSalesScreen takes over once its
                    // editor, queue and catalog pieces build.
                    is SessionScreen.NoSales -> if (current.open) {
                        BackHandler(onBack = model::closeNoSales)
                        Column(Modifier.fillMaxSize().padding(insets).padding(horizontal = 12.dp)) {
                            val store = current.store
                            val inspection = current.inspectionRow
                            if (inspection != null) {
                                NoSalesEditor(
                                    row = inspection,
                                    draft = current.drafts[inspection.id],
                                    saving = current.saving || current.inspectionPrintOperation != null,
                                    photoField = {
                                        val draft = current.drafts[inspection.id]
                                        val removed = current.isInspectionPhotoRemoved(draft)
                                        val photo = current.inspectionPhoto?.path ?: draft?.localPhoto?.takeUnless { removed }
                                        val present = photo != null || !removed && !inspection.photoUrl.isNullOrBlank()
                                        // The photo panel (NoSalesScreen.7) with its viewer and markup (InspectionPhotoViewer).
                                        val product = CatalogProduct.fromRow("", mapOf("id" to inspection.productId, "name" to (inspection.productName ?: inspection.productId), "barcode" to inspection.barcode))
                                        noSalesInspectionFormContent(true, inspection, photo, present, current.saving, model, product, null, null)
                                    },
                                    onResetRequest = if (inspection.canResetCheck(current.home.session.profile)) model::resetRowForSales else null,
                                    onSaveInspection = model::saveInspection,
                                    onClose = model::closeNoSales,
                                )
                                current.message?.let { Text(stringResource(it)) }
                                // The print sheet after a save (NoSalesScreen.kt's), hidden while a save runs.
                                if (current.inspectionPrintOperation != null && !current.saving) {
                                    StorefrontPrintFormat(
                                        colors = StorefrontColors(artDarkTheme()),
                                        close = { model.finishInspectionPrint(null) },
                                        confirm = { format, count -> model.finishInspectionPrint(NoSalesPrint(format, count)) },
                                    )
                                }
                            } else if (current.queueOpen) {
                                NoSalesQueueScreen(current, model)
                            } else if (store != null) {
                                val list = key(current.filter, current.query, store) { rememberLazyListState() }
                                var highlightShown by rememberSaveable(store, current.highlightedProduct) { mutableStateOf(false) }
                                ReportContent(current, store, list, model, highlightShown) { highlightShown = true }
                            } else {
                                NoSalesStoreOverviewContent(current, model)
                            }
                        }
                    }
                    // The other screens are routed here as their parts come into the build.
                    else -> Unit
                }
                }
                // Catalog: the quick search panel over the signed-in screens, the search aside.
                screen.accountHome?.takeIf { screen !is SessionScreen.Search && it.session.profile.canSearch }?.let { home ->
                    val opacity = ((settings["appearance_panel_opacity"] as? Number)?.toFloat() ?: 90f) / 100f
                    val avoid = (screen as? SessionScreen.Messenger)?.conversation?.let { composerBounds }
                    QuickSearchPanel(home.session, insets, artDarkTheme(), opacity, model.settings, model::openQuickSearch, model::openQuickScanner, true, avoid)
                }
                // Administration: technical works lock other users out; emergency
                // broadcasts wait over every screen until acknowledged.
                val session = screen.accountHome?.session
                val maintenance by model.maintenance.collectAsState()
                maintenance?.takeIf { it.session === session }?.let { MaintenanceDialog(it.message) }
                val emergency by model.emergencyInboxState.collectAsState()
                emergency?.takeIf { it.session === session }?.let { EmergencyAlert(it, model::acknowledgeEmergency) }
                // Culinary reminders: a store's unfilled control point over every screen.
                val reminder by model.culinaryReminder.collectAsState()
                reminder?.let { CulinaryReminderDialog(it, model::laterCulinaryReminder, model::fillCulinaryReminder) }
                // Live link: the account connection's loss and recovery over every screen.
                val socketStatus by model.mutableAccountSocketStatus.collectAsState()
                AccountConnectionBanner(session, screen.accountHome?.offline == true, socketStatus, artDarkTheme(), insets)
                // Messenger: the call (or its minimized button) and an incoming invite over every screen.
                val callState by model.messengerCalls.state.collectAsState()
                MessengerCallScreen(callState, screen.accountHome, insets, model, requestCallScreenShare)
                // Home: the notice that the account's profile changed (user:profile_updated).
                val profileNotice by model.accountProfileNotice.collectAsState()
                AccountProfileBanner(profileNotice?.takeIf { it.session.profile.id == session?.profile?.id }, artDarkTheme(), insets, model::dismissAccountProfileNotice)
                }
            }
        }
    }
}
