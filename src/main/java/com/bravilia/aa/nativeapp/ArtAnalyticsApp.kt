package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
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
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleStartEffect

/**
 * The root composable: provides the settings and the organization's branding to every screen and
 * shows the screen for the model's current SessionScreen.
 */
@Composable
fun ArtAnalyticsApp(model: SessionViewModel, exitApp: () -> Unit) {
    val settings by model.settings.values.collectAsState()
    val screen by model.mutableScreen.collectAsState()
    // A signed-in account shows its own organization's branding; before sign-in, the locked one.
    val branding by (screen.accountHome?.session?.branding ?: model.signInBranding).collectAsState()
    // Live culinary changes reload what is shown only while the app is in the foreground.
    LifecycleStartEffect(model) {
        model.culinaryReportsForeground = true
        onStopOrDispose { model.culinaryReportsForeground = false }
    }
    CompositionLocalProvider(
        LocalMobileSettings provides settings,
        LocalOrganizationBranding provides branding,
    ) {
        MaterialTheme(colorScheme = if (artDarkTheme()) darkColorScheme() else lightColorScheme()) {
            Surface(Modifier.fillMaxSize()) {
                val insets = WindowInsets.safeDrawing.asPaddingValues()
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
                    // Culinary (area A7): until the day overview (CulinaryOverviewScreen) compiles,
                    // the dish history, the dishes across stores and the day's page it shows are routed.
                    is SessionScreen.Culinary -> {
                        val snapshot = current.snapshot
                        val history = current.history
                        val dishes = current.dishOverview
                        val gallery = current.gallery
                        if (gallery != null) CulinaryGalleryScreen(
                            gallery, insets, model, current.home.session.profile.canAdjustCulinaryMeans,
                            current.home.session.culinaryAccess.collectAsState().value.viewTrial,
                        ) else if (history != null) CulinaryHistoryScreen(
                            history, snapshot?.stores?.firstOrNull { it.code == current.store }?.title ?: current.store ?: "",
                            current.home.session, snapshot?.times.orEmpty(), insets, artDarkTheme(), appBrandAccent(artDarkTheme()), model,
                        ) else if (dishes != null) CulinaryDishOverviewScreen(dishes, current.home.session, current.offline, insets, model)
                        else if (current.showsCulinaryOverview) {
                            BackHandler(onBack = model::closeCulinary)
                            val today = culinaryDay()
                            val access by current.home.session.culinaryAccess.collectAsState()
                            Column(Modifier.fillMaxSize().padding(insets)) {
                                CulinaryDayPage(
                                    current to "", java.util.Date(), shiftedCulinaryDay(today, -30) ?: today, shiftedCulinaryDay(today, 1) ?: today,
                                    snapshot?.stores?.firstOrNull { it.code == current.store }?.title ?: current.store ?: stringResource(R.string.culinary),
                                    artDarkTheme(), appBrandAccent(artDarkTheme()), model, today, Color.Unspecified, access,
                                )
                            }
                        }
                        current.shipmentEditor?.let { CulinaryShipmentDialog(it, artDarkTheme(), model::closeCulinaryShipment, model::saveCulinaryShipment) }
                        current.editor?.let { CulinaryCheckEditor(it, current, artDarkTheme(), appBrandAccent(artDarkTheme()), appBrandAccent(artDarkTheme()), insets, model) }
                        current.conflict?.let { CulinaryConflictDialog(it, artDarkTheme(), appBrandAccent(artDarkTheme()), model::closeCulinaryConflict, model::resolveCulinaryConflict) }
                        val dayPhotos = current.dayPhotos?.let { id -> snapshot?.dishes?.firstOrNull { it.id == id } }
                        if (snapshot != null && dayPhotos != null) {
                            CulinaryDayPhotosSheet(
                                dayPhotos, snapshot.interimFor(dayPhotos.id), current.home.session, current.offline, insets.calculateTopPadding(),
                                insets.calculateBottomPadding(), artDarkTheme(), appBrandAccent(artDarkTheme()), model,
                            )
                        }
                        current.photo?.let { CulinaryPhotoDialog(it, model) }
                    }
                    // Administration (area A12)
                    is SessionScreen.ManagedUsers -> ManagedUsersScreen(current, insets, model)
                    is SessionScreen.MaintenanceAdmin -> MaintenanceAdministrationScreen(current, insets, model)
                    is SessionScreen.RolePermissions -> RolePermissionsScreen(current, insets, model)
                    is SessionScreen.EmergencyAdmin -> EmergencyAdministrationScreen(current, insets, model)
                    is SessionScreen.PlatformOrganizations -> PlatformOrganizationsScreen(current, insets, model)
                    is SessionScreen.Storefronts -> StorefrontsScreen(current, insets, model)
                    // --- Messenger (area A9) ---
                    is SessionScreen.Messenger -> MessengerScreen(current, insets, model) {}
                    // --- Notes and store tasks (area A10) ---
                    is SessionScreen.Notes -> NotesScreen(current, model)
                    is SessionScreen.NoteDraft -> NoteDraftScreen(current, model)
                    is SessionScreen.Tasks -> StoreTasksScreen(current, model)
                    is SessionScreen.InstructionPractice -> InstructionPracticeScreen(current, insets, model)
                    is SessionScreen.NoSalesHistory -> NoSalesHistoryScreen(current, model)
                    // --- Analytics (area A6) ---
                    is SessionScreen.NoSales if !current.open -> AnalyticsDashboard(current, insets, model)
                    // --- No sales (area A5) --- the open report (the store overview, a store's positions);
                    // NoSalesScreen takes over once its editor, queue and catalog pieces build.
                    is SessionScreen.SalesDynamics -> SalesDynamicsScreen(current, insets, model)
                    is SessionScreen.Clustering -> ClusteringScreen(current, insets, model)
                    // --- No sales (area A5) --- the open report; NoSalesScreen takes over once its
                    // editor, queue and catalog pieces build.
                    is SessionScreen.NoSales -> if (current.open) {
                        BackHandler(onBack = model::closeNoSales)
                        Column(Modifier.fillMaxSize().padding(insets).padding(horizontal = 12.dp)) {
                            val store = current.store
                            if (store != null) {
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
                // Administration (area A12): technical works lock other users out; emergency
                // broadcasts wait over every screen until acknowledged.
                val session = screen.accountHome?.session
                val maintenance by model.maintenance.collectAsState()
                maintenance?.takeIf { it.session === session }?.let { MaintenanceDialog(it.message) }
                val emergency by model.emergencyInboxState.collectAsState()
                emergency?.takeIf { it.session === session }?.let { EmergencyAlert(it, model::acknowledgeEmergency) }
                // Live link (area A2): the account connection's loss and recovery over every screen.
                val socketStatus by model.mutableAccountSocketStatus.collectAsState()
                AccountConnectionBanner(session, screen.accountHome?.offline == true, socketStatus, artDarkTheme(), insets)
                // Home (area A1): the notice that the account's profile changed (user:profile_updated).
                val profileNotice by model.accountProfileNotice.collectAsState()
                AccountProfileBanner(profileNotice?.takeIf { it.session.profile.id == session?.profile?.id }, artDarkTheme(), insets, model::dismissAccountProfileNotice)
            }
        }
    }
}
