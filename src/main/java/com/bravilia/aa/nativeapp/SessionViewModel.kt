package com.bravilia.aa.nativeapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.Triple
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

// Screen navigation boundaries.

internal val SessionScreen.Storefronts.liveScope
    get() = store?.let { store -> StorefrontLiveScope(analytics.home.session, store.code) }

// Account home a screen belongs to; null before sign-in.
val SessionScreen.accountHome: SessionScreen.Home?
    get() = when (this) {
        // With no else branch, every new screen type needs a case here. Analytics screens reach
        // their home through analytics, and practice reaches it through its lesson.
        SessionScreen.Starting,
        is SessionScreen.SignIn -> null
        is SessionScreen.Home -> this
        is SessionScreen.ManagedUsers -> home
        is SessionScreen.EmergencyAdmin -> home
        is SessionScreen.MaintenanceAdmin -> home
        is SessionScreen.RolePermissions -> home
        is SessionScreen.Messenger -> home
        is SessionScreen.Notes -> home
        is SessionScreen.NoteDraft -> home
        is SessionScreen.Search -> home
        is SessionScreen.Warehouse -> home
        is SessionScreen.NoSales -> home
        is SessionScreen.Culinary -> home
        is SessionScreen.CulinaryEffectiveness -> analytics.home
        is SessionScreen.CulinaryAdministration -> home
        is SessionScreen.CulinaryAssortment -> home
        is SessionScreen.PlatformOrganizations -> home
        is SessionScreen.SalesDynamics -> analytics.home
        is SessionScreen.StockActualization -> analytics.home
        is SessionScreen.Illiquids -> analytics.home
        is SessionScreen.IlliquidsHistory -> analytics.home
        is SessionScreen.NoSalesHistory -> analytics.home
        is SessionScreen.Weather -> home
        is SessionScreen.UpdateHistory -> home
        is SessionScreen.Instruction -> home
        is SessionScreen.InstructionPractice -> lesson.home
        is SessionScreen.Settings -> home
        is SessionScreen.Tasks -> home
        is SessionScreen.Kitchen -> home
        is SessionScreen.Archive -> home
        is SessionScreen.Clustering -> analytics.home
        is SessionScreen.Storefronts -> analytics.home
    }

// Screens whose account home can be recovered; null for all others.
internal val SessionScreen.recoverableHome: SessionScreen.Home?
    get() = (this as? SessionScreen.Home)
        ?: (this as? SessionScreen.Search)?.home
        ?: (this as? SessionScreen.NoSales)?.home
        ?: (this as? SessionScreen.Culinary)?.home
        ?: (this as? SessionScreen.Kitchen)?.home
        ?: (this as? SessionScreen.CulinaryEffectiveness)?.analytics?.home
        ?: (this as? SessionScreen.SalesDynamics)?.analytics?.home
        ?: (this as? SessionScreen.Clustering)?.analytics?.home

// A parent of the same session is recovered with the new home; any other parent is kept as is.
private fun SessionScreen.withRecoveredHomeParent(
    home: SessionScreen.Home,
    parent: SessionScreen?
): SessionScreen? {
    // Sessions are compared by identity, so an equal but distinct session object counts as another
    // session. A null parent with a signed-in child stays null.
    if (parent?.accountHome?.session !== accountHome?.session) {
        return parent
    }
    // Recurses up the parent chain. A parent that is not a recoverable screen is replaced by the
    // new home itself.
    return parent?.withRecoveredHome(home)
}

/**
 * Shared by NoSales and the analytics screens. It clears loading and takes the offline flag from
 * the new home.
 */
private fun SessionScreen.NoSales.withRecoveredHomeAnalytics(
    home: SessionScreen.Home,
    returnTo: SessionScreen?
) = copy(
    home = home,
    offline = home.offline,
    loading = false,
    returnTo = withRecoveredHomeParent(home, returnTo)
)

// Rebuilds a recoverable screen around the new home, keeping its parent chain.
internal fun SessionScreen.withRecoveredHome(home: SessionScreen.Home): SessionScreen = when (this) {
    is SessionScreen.Search -> copy(
        home = home,
        loading = false,
        returnTo = withRecoveredHomeParent(home, returnTo)
    )

    is SessionScreen.NoSales -> withRecoveredHomeAnalytics(home, returnTo)

    is SessionScreen.Culinary -> copy(
        home = home,
        reminderParent = withRecoveredHomeParent(home, reminderParent),
        loading = false,
        offline = home.offline
    )

    is SessionScreen.Kitchen -> copy(
        home = home,
        returnTo = withRecoveredHomeParent(home, returnTo)
    )

    is SessionScreen.CulinaryEffectiveness -> copy(
        analytics = analytics.withRecoveredHomeAnalytics(home, analytics.returnTo)
    )

    is SessionScreen.SalesDynamics -> copy(
        analytics = analytics.withRecoveredHomeAnalytics(home, analytics.returnTo)
    )

    is SessionScreen.Clustering -> copy(
        analytics = analytics.withRecoveredHomeAnalytics(home, analytics.returnTo)
    )

    else -> home
}

/**
 * Profile id becomes userId and username becomes login.
 */
internal val Profile.analyticsAccount: AnalyticsAccount
    get() = AnalyticsAccount(organization, id, username)

/**
 * A missing store code becomes an empty string, so null and "" give the same scope.
 */
internal val Profile.salesDynamicsScope: Triple<AnalyticsAccount, String, String>
    get() = Triple(analyticsAccount, role, storeCode.orEmpty())

/**
 * Order matters. A denial counts only without a board, a server error wins over a missing board,
 * and offline shows only when a board exists. For example, a denied, offline result with a board
 * gives the offline message.
 */
internal fun CulinaryPreorderResult.messageResource(board: CulinaryPreorderBoard?): Int? = when {
    denied && board == null -> R.string.access_denied
    serverError -> R.string.culinary_preorder_conflict_detail
    board == null -> R.string.culinary_preorders_unavailable
    offline -> R.string.offline
    else -> null
}

internal fun AuthFailure.messageResource(): Int = when (this) {
    AuthFailure.InvalidCredentials -> R.string.invalid_credentials
    AuthFailure.AccessDenied -> R.string.access_denied
    // These failures have no message of their own and share the generic invalid-response text.
    AuthFailure.InvalidResponse,
    AuthFailure.Conflict,
    AuthFailure.ConfirmCulinaryStock,
    AuthFailure.PreorderRejected -> R.string.invalid_response
    AuthFailure.Unavailable -> R.string.network_error
    AuthFailure.UnsupportedAccount -> R.string.unsupported_account
    AuthFailure.OrganizationLoginRestricted -> R.string.organization_login_restricted
    AuthFailure.OrganizationRootRestricted -> R.string.organization_root_restricted
    AuthFailure.OrganizationSessionRestricted -> R.string.organization_session_restricted
}

/**
 * The app's one view model. It owns the session store, the server API and the settings, and holds
 * the screen in mutableScreen: Starting until the saved session is restored (or the old Flutter
 * app's session imported), then Home, or SignIn when there is none.
 */
class SessionViewModel(application: Application) : AndroidViewModel(application) {
    val app = application as ArtAnalyticsApplication
    private val endpoint = BuildConfig.PHP_API_BASE_URL.trim()
    internal val database = SessionDatabase.open(app)
    internal val store = SessionStore(database, endpoint)
    val api = AuthApi(BuildConfig.PHP_API_BASE_URL.trim(), BuildConfig.PHP_PILOT_API_ENTRY.trim())
    val settings = MobileSettingsStore(app)
    val flutterSession = FlutterSessionReader(app, endpoint, api)
    internal val flutterCulinary = FlutterCulinaryDraftImport(app, endpoint, database, CulinaryPhotoFiles(app, endpoint))
    private val stores = StoreSnapshotRepository(database, api, endpoint)
    internal val archive = ArchiveRepository(database, api, endpoint)
    internal val warehouse = WarehouseRepository(database, api, endpoint)
    val catalog = ProductCatalog(database, api, endpoint, app.cacheDir)
    internal val catalogSyncTimes: SharedPreferences = app.getSharedPreferences("catalog_sync_times", Context.MODE_PRIVATE)
    val mutableScreen = MutableStateFlow<SessionScreen>(SessionScreen.Starting)

    // Live link (area A2): the socket factory at the server's address, and the account socket's
    // state that the connection banner shows.
    internal val storefrontLocks = StorefrontEditLocks(endpoint)
    val mutableAccountSocketStatus = MutableStateFlow<AccountSocketStatus?>(null)

    /** Branding of the locked organization, shown on the sign-in screen. */
    val signInBranding = MutableStateFlow<OrganizationBranding?>(null)

    /** Images shared into the app, waiting for a note draft. */
    data class SharedNoteImages(
        val generation: Long,
        val owner: Session?,
        val images: List<NoteImage>,
    ) {
        val files: List<File>
            get() = images.map(NoteImage::file)
    }

    init {
        viewModelScope.launch {
            signInBranding.value = try {
                api.organizationBranding()
            } catch (_: AuthException) {
                null
            }
        }
        viewModelScope.launch {
            val (session, usernameHint) = SessionImportLookup(this@SessionViewModel)()
            if (session == null) {
                mutableScreen.value = SessionScreen.SignIn(usernameHint = usernameHint)
            } else {
                restoreSession(session)
            }
        }
    }

    /**
     * Re-validates a saved session with the server. When the server can't be reached or answers
     * garbage, the saved session opens offline; a refusal forgets it and asks to sign in again.
     */
    private suspend fun restoreSession(saved: Session) {
        val restored = try {
            api.restore(saved)
        } catch (error: AuthException) {
            if (error.reason == AuthFailure.Unavailable || error.reason == AuthFailure.InvalidResponse) {
                mutableScreen.value = coroutineScope { sessionHome(this, saved, offline = true, refreshDirectory = false) }
            } else {
                store.clear()
                mutableScreen.value = SessionScreen.SignIn(
                    usernameHint = saved.profile.username,
                    message = error.reason.messageResource(),
                )
            }
            return
        }
        store.replaceCurrent(saved, restored)
        mutableScreen.value = coroutineScope { sessionHome(this, restored, offline = false, refreshDirectory = true) }
    }

    /** Called by the sign-in form; ignored while a sign-in is running. */
    fun signIn(username: String, password: String) {
        val form = mutableScreen.value as? SessionScreen.SignIn ?: return
        if (form.isBusy) return
        val busy = form.copy(isBusy = true, message = null)
        mutableScreen.value = busy
        viewModelScope.launch {
            val session = try {
                api.login(username, password)
            } catch (error: AuthException) {
                if (mutableScreen.value === busy) {
                    mutableScreen.value = busy.copy(isBusy = false, message = error.reason.messageResource())
                }
                return@launch
            }
            saveSignedInSession(session)
            val home = coroutineScope { sessionHome(this, session, offline = false, refreshDirectory = true) }
            if (mutableScreen.value === busy) mutableScreen.value = home
        }
    }

    /** The "logout" row of the settings: forgets the saved session and returns to sign-in. */
    fun signOutFromSettings() {
        val session = mutableScreen.value.accountHome?.session ?: return
        mutableScreen.value = SessionScreen.Starting
        viewModelScope.launch {
            store.clear()
            mutableScreen.value = SessionScreen.SignIn(usernameHint = session.profile.username)
        }
    }

    /**
     * Takes over the old Flutter app's signed-in session, with its saved catalog, unless a native
     * session exists or the import already ran.
     */
    internal suspend fun importFlutterSession(session: Session): Session? =
        store.importFlutter(session) { catalog.importFlutter(session, app.filesDir) }

    /** Title of the account's own store, from the store directory. */
    internal suspend fun sessionTitle(session: Session, refresh: Boolean): String? =
        stores.assignedTitle(session, refresh)

    /** Key of the account's last catalog sync time in catalogSyncTimes. */
    internal fun catalogSyncKey(session: Session): String =
        "$endpoint|${session.profile.organization}|${session.profile.id}"

    // --- Home (area A1) ---
    // What the Home screen reads and calls: the state of its banner and tiles, the tiles' open*
    // navigations, the header's sync and reconnect, and the quiet refreshes while Home is resumed.

    /** The update offered on Home: its session, target, download progress, file and message. */
    internal val mutableAppUpdate = MutableStateFlow(AppUpdateState())
    val appUpdate: kotlinx.coroutines.flow.StateFlow<AppUpdateState> = mutableAppUpdate
    internal val appUpdateInstaller = AppUpdateInstaller(app, api)

    /** The kitchen tile's badge; kitchenHomeWake is bumped to have it read again. */
    internal val mutableKitchenHome = MutableStateFlow(KitchenHomeState())
    internal val kitchenHome: kotlinx.coroutines.flow.StateFlow<KitchenHomeState> = mutableKitchenHome
    val kitchenHomeWake = MutableStateFlow(0L)

    /** Online and total counts on the users tile, for the session they were read for. */
    internal val mutableManagedUserActivity = MutableStateFlow<ManagedUserActivity?>(null)
    val managedUserActivity: kotlinx.coroutines.flow.StateFlow<ManagedUserActivity?> = mutableManagedUserActivity

    /** The forecast shown on Home and on its weather screen. */
    private val weatherRepository = WeatherRepository(endpoint, app.filesDir)
    private val mutableWeather = MutableStateFlow(WeatherView())
    val weather: kotlinx.coroutines.flow.StateFlow<WeatherView> = mutableWeather

    /** Shows the cached forecast at once, then a fresh one once the cached one is due (or at once with force). */
    suspend fun refreshWeather(force: Boolean) {
        if (mutableWeather.value.forecast == null) {
            weatherRepository.cached()?.let { mutableWeather.value = WeatherView(it, loading = true) }
        }
        val fresh = weatherRepository.load(force)
        mutableWeather.value = WeatherView(fresh ?: mutableWeather.value.forecast, loading = false)
    }

    /** Avatars of the account and of chat participants, cached per culinary scope. */
    private val chatAvatars = ChatAvatars(app.cacheDir, endpoint)

    suspend fun loadChatAvatar(session: Session, participant: String, reference: String, offline: Boolean): File? =
        chatAvatars.load(session, participant, reference, offline)

    /** The messenger talks over the chat session the server gave at sign-in. */
    fun messengerAvailable(session: Session): Boolean = session.chatSession != null

    /** Notes belong to an organization; the platform root has none. */
    fun notesAvailable(session: Session): Boolean = !session.profile.isPlatformRoot

    /** Moves from the account home (when not busy) to the screen [open] builds around it. */
    internal inline fun <T : SessionScreen> openFromHome(open: (SessionScreen.Home) -> T): T? {
        val home = mutableScreen.value.accountHome?.takeUnless { it.isBusy } ?: return null
        return open(home).also { mutableScreen.value = it }
    }

    /** Changes Home only while it still shows this session. */
    private fun updateHome(session: Session, change: (SessionScreen.Home) -> SessionScreen.Home) {
        val home = mutableScreen.value as? SessionScreen.Home ?: return
        if (home.session === session) mutableScreen.value = change(home)
    }

    fun openPlatformOrganizations() {
        openFromHome { SessionScreen.PlatformOrganizations(it) }
    }

    fun openAnalytics() {
        openFromHome { SessionScreen.NoSales(it) }
    }

    fun openWarehouse() {
        openFromHome { home ->
            val store = home.session.profile.storeCode.orEmpty()
            SessionScreen.Warehouse(home, PickingStore(catalog.sessionScope(home.session), store, home.storeTitle ?: store))
        }
    }


    fun openCulinaryAdministration() {
        openFromHome { SessionScreen.CulinaryAdministration(it) }
    }

    /** Opens today's kitchen plan at the last period that has begun (Morning before the first). */
    fun openKitchen() {
        val now = java.text.SimpleDateFormat("HH:mm", java.util.Locale.ROOT).format(java.util.Date())
        val period = KitchenPeriod.entries.lastOrNull { it.hour <= now } ?: KitchenPeriod.entries.first()
        openFromHome { SessionScreen.Kitchen(it, culinaryDay(), period) } ?: return
        loadKitchen()
    }

    fun openMessenger() {
        openFromHome { SessionScreen.Messenger(it) }
    }

    fun openNotes() {
        openFromHome { SessionScreen.Notes(it) }
    }

    fun openStoreTasks() {
        openFromHome { SessionScreen.Tasks(it) }
    }

    fun openSearch() {
        openFromHome { SessionScreen.Search(it) }
    }

    fun openInstruction() {
        openFromHome { SessionScreen.Instruction(it) }
    }

    fun openArchive() {
        val loading = openFromHome { SessionScreen.Archive(it, loading = true) } ?: return
        viewModelScope.launch { loadArchive(loading) }
    }

    fun openMaintenanceAdministration() {
        openFromHome { SessionScreen.MaintenanceAdmin(it) }
    }

    fun openEmergencyAdministration() {
        openFromHome { SessionScreen.EmergencyAdmin(it) }
    }

    fun openWeather() {
        openFromHome { SessionScreen.Weather(it) }
    }

    fun openUpdateHistory() {
        openFromHome { SessionScreen.UpdateHistory(it) }
    }

    fun openSettings() {
        openFromHome { SessionScreen.Settings(it) }
    }

    /** Records now as the account's last catalog sync and returns it. */
    private fun recordCatalogSync(session: Session): Long {
        val now = System.currentTimeMillis()
        catalogSyncTimes.edit().putLong(catalogSyncKey(session), now).apply()
        return now
    }

    /** The header's sync button: downloads the catalog again, showing the export while it runs. */
    fun syncCatalogFromHome() {
        val home = mutableScreen.value as? SessionScreen.Home ?: return
        if (home.isBusy || home.offline || home.catalogSyncPhase != null) return
        val session = home.session
        mutableScreen.value = home.copy(catalogSyncPhase = LoginCatalogPhase.Exporting(LoginCatalogStep.Products), message = null)
        viewModelScope.launch {
            val result = try {
                catalog.refresh(session, force = true)
            } catch (_: android.database.sqlite.SQLiteException) {
                CatalogSyncResult.Unavailable
            }
            updateHome(session) {
                when (result) {
                    CatalogSyncResult.Current, CatalogSyncResult.Updated ->
                        it.copy(catalogSyncPhase = null, catalogSyncedAt = recordCatalogSync(session))
                    CatalogSyncResult.AccessDenied -> it.copy(catalogSyncPhase = null, message = R.string.access_denied)
                    CatalogSyncResult.Importing, CatalogSyncResult.Unavailable ->
                        it.copy(catalogSyncPhase = null, message = R.string.catalog_sync_failed)
                }
            }
        }
    }

    /** The header's reconnect button while offline: validates the session again and reopens Home online. */
    fun retryConnection() {
        val home = mutableScreen.value as? SessionScreen.Home ?: return
        if (home.isBusy || !home.offline) return
        val busy = home.copy(isBusy = true, message = null)
        mutableScreen.value = busy
        viewModelScope.launch {
            val restored = try {
                api.restore(busy.session)
            } catch (error: AuthException) {
                if (mutableScreen.value === busy) mutableScreen.value = home.copy(message = error.reason.messageResource())
                return@launch
            }
            store.replaceCurrent(busy.session, restored)
            val online = coroutineScope { sessionHome(this, restored, offline = false, refreshDirectory = true) }
            if (mutableScreen.value === busy) mutableScreen.value = online
        }
    }

    /** Runs while Home is resumed: downloads the catalog when the server has a newer one. */
    suspend fun refreshStoreCatalogQuietly(session: Session) {
        val result = try {
            catalog.refresh(session, force = false)
        } catch (_: android.database.sqlite.SQLiteException) {
            return
        }
        if (result == CatalogSyncResult.Current || result == CatalogSyncResult.Updated) {
            updateHome(session) { it.copy(catalogSyncedAt = recordCatalogSync(session)) }
        }
    }

    /** Runs while Home is resumed: reads again whether the archive and users tiles are allowed. */
    suspend fun refreshLauncherAdminAccessQuietly(session: Session) {
        if (session.profile.isPlatformRoot) return
        val canArchive = archiveAllowed(session, offline = false)
        val access = try {
            api.managedUserAccess(session)
        } catch (_: AuthException) {
            return
        }
        updateHome(session) { it.copy(canArchive = canArchive, managedUserAccess = access) }
    }

    /**
     * Asks the stable channel, then the beta one, for a build newer than this one and offers it on
     * Home; an offer already made for this session keeps its download.
     */
    internal suspend fun checkAppUpdate(session: Session, offline: Boolean) {
        if (offline) return
        val target = api.appUpdate(AppUpdateChannel.Stable, reportedAppVersion)?.target
            ?: api.appUpdate(AppUpdateChannel.Beta, reportedAppVersion)?.target
        val current = mutableAppUpdate.value
        if (current.session === session && current.target == target) return
        current.file?.delete()
        mutableAppUpdate.value = AppUpdateState(session = session, target = target)
    }

    /** The banner's download button: fetches the offered APK into the cache with progress. */
    fun downloadAppUpdate(session: Session) {
        val offer = mutableAppUpdate.value
        val target = offer.target ?: return
        if (offer.session !== session || offer.downloading) return
        mutableAppUpdate.value = offer.copy(downloading = true, progress = null, file = null, error = null)
        viewModelScope.launch {
            val (file, error) = try {
                downloadAppUpdate(target, session) to null
            } catch (_: AppUpdateStorageException) {
                null to R.string.app_update_storage
            } catch (_: java.io.IOException) {
                null to R.string.app_update_failed
            } catch (_: AuthException) {
                null to R.string.app_update_failed
            }
            val current = mutableAppUpdate.value
            if (current.session === session && current.target == target) {
                mutableAppUpdate.value = current.copy(downloading = false, progress = null, file = file, error = error)
            } else {
                file?.delete()
            }
        }
    }

    /** The install hand-off's outcome: a message for the banner (null clears it); discardFile drops a broken APK. */
    fun reportAppUpdateInstallResult(session: Session, message: Int?, discardFile: Boolean = false) {
        val current = mutableAppUpdate.value
        if (current.session !== session) return
        if (discardFile) current.file?.delete()
        mutableAppUpdate.value = current.copy(error = message, file = current.file.takeUnless { discardFile })
    }
    // --- Archive (area A11) ---
    /** The last report-occurrence dates loaded for a history selection, shared by its screens. */
    internal val archiveOccurrences = MutableStateFlow<ArchiveOccurrenceState?>(null)

    // openArchive (the Home tile) is in the Home block.
    fun filterArchive(filters: ArchiveFilters) {
        val screen = mutableScreen.value as? SessionScreen.Archive ?: return
        showArchive(screen.copy(filters = filters))
    }

    fun refreshArchive() {
        showArchive(mutableScreen.value as? SessionScreen.Archive ?: return)
    }

    private fun showArchive(screen: SessionScreen.Archive) {
        val loading = screen.copy(loading = true, error = null)
        mutableScreen.value = loading
        viewModelScope.launch { loadArchive(loading) }
    }

    /** Opens an archived report: its rows are loaded into the report view. */
    fun showArchiveReport(report: ArchivedReport) {
        val active = mutableScreen.value as? SessionScreen.Archive ?: return
        val view = ArchiveReportView(report)
        val loading = active.copy(selectedReport = view)
        mutableScreen.value = loading
        viewModelScope.launch { openArchiveReport(view, active, report, loading) }
    }

    /** Back: an open report closes first, then the archive returns home. */
    fun closeArchive() {
        val screen = mutableScreen.value as? SessionScreen.Archive ?: return
        mutableScreen.value = if (screen.selectedReport != null || screen.report != null) {
            screen.copy(report = null, selectedReport = null)
        } else {
            screen.home
        }
    }

    fun leaveArchive() {
        mutableScreen.value = (mutableScreen.value as? SessionScreen.Archive ?: return).home
    }

    /**
     * Loads the dates on which the selection's store reported each product, over the 31 days up to
     * the selected day; a cached result of the same selection is kept unless forced.
     */
    fun refreshArchiveReportOccurrences(selection: ArchiveOccurrenceSelection, force: Boolean) {
        val cached = archiveOccurrences.value
        if (!force && cached?.selection == selection && cached.results != null) return
        viewModelScope.launch {
            val from = shiftedCulinaryDay(selection.day, -30) ?: selection.day
            val days = (0..30).mapNotNullTo(mutableSetOf()) { shiftedCulinaryDay(from, it) }.filterTo(mutableSetOf()) { it <= selection.day }
            val state = try {
                val payload = api.archiveReportOccurrences(selection.session, from, selection.day, selection.store)
                ArchiveOccurrenceState(selection, ArchiveReportOccurrences.read(payload, selection.session.profile.organization, selection.store, days))
            } catch (_: AuthException) {
                ArchiveOccurrenceState(selection, failed = true)
            } catch (_: java.io.IOException) {
                ArchiveOccurrenceState(selection, failed = true)
            } catch (_: org.json.JSONException) {
                ArchiveOccurrenceState(selection, failed = true)
            }
            archiveOccurrences.value = state
        }
    }

    // --- Culinary (area A7) ---
    /** The day overview's cache and refreshes, and the checkpoint drafts queued against it. */
    internal val culinary by lazy { CulinaryOverviewRepository(database, api, endpoint) }
    internal val culinaryDrafts by lazy { CulinaryDraftRepository(database, endpoint, api, culinary, CulinaryPhotoFiles(app, endpoint)) }

    /** Asks the session replayer to send the queued checkpoint drafts. */
    internal val culinaryReplayRequests = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)

    /** True while the app is in the foreground, when live culinary changes reload what is shown. */
    @Volatile
    internal var culinaryReportsForeground = false

    private val culinaryOverviewRefreshQueued = java.util.concurrent.atomic.AtomicBoolean()

    /** A refresh asked for while the overview was loading; reading it takes the request. */
    internal var queuedCulinaryOverviewRefresh: Boolean
        get() = culinaryOverviewRefreshQueued.getAndSet(false)
        set(value) = culinaryOverviewRefreshQueued.set(value)

    /** Changes the culinary screen only while [active]'s screen (same home, day and store) is shown. */
    internal fun updateCulinary(active: SessionScreen.Culinary, change: (SessionScreen.Culinary) -> SessionScreen.Culinary) {
        val current = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (current.home !== active.home || current.day != active.day || current.store != active.store) return
        mutableScreen.value = change(current)
    }

    /** The daily report tile of the analytics dashboard: today's report over the dashboard. */
    fun openCulinaryDailyReport() {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        loadCulinaryDailyReport(SessionScreen.CulinaryEffectiveness(analytics, day = culinaryDay(), loading = true))
    }

    fun closeCulinaryDailyReport() {
        val report = mutableScreen.value as? SessionScreen.CulinaryEffectiveness ?: return
        mutableScreen.value = report.analytics
    }

    /** Shows [day]'s report; days after today are never shown. */
    fun setCulinaryDailyReportDay(day: String) {
        val report = mutableScreen.value as? SessionScreen.CulinaryEffectiveness ?: return
        if (day == report.day || day > culinaryDay()) return
        loadCulinaryDailyReport(report.copy(day = day, report = null, loading = true, message = null))
    }

    fun stepCulinaryDailyReport(offset: Int) {
        val report = mutableScreen.value as? SessionScreen.CulinaryEffectiveness ?: return
        setCulinaryDailyReportDay(shiftedCulinaryDay(report.day, offset) ?: return)
    }

    /** Reloads the shown day, keeping its report visible meanwhile. */
    fun refreshCulinaryDailyReport() {
        val report = mutableScreen.value as? SessionScreen.CulinaryEffectiveness ?: return
        if (report.loading) return
        loadCulinaryDailyReport(report.copy(loading = true, message = null))
    }

    private fun loadCulinaryDailyReport(loading: SessionScreen.CulinaryEffectiveness) {
        mutableScreen.value = loading
        viewModelScope.launch {
            val result = try {
                Result.success(api.culinaryDailyReport(loading.analytics.home.session, loading.day))
            } catch (error: AuthException) {
                Result.failure(error)
            }
            val shown = mutableScreen.value as? SessionScreen.CulinaryEffectiveness ?: return@launch
            if (shown.day != loading.day || shown.analytics !== loading.analytics) return@launch
            mutableScreen.value = shown.copy(
                report = result.getOrNull() ?: shown.report,
                loading = false,
                message = (result.exceptionOrNull() as? AuthException)?.reason?.messageResource(),
            )
        }
    }

    /** The culinary screen's back: closes the topmost overlay, else leaves the screen. */
    fun closeCulinary() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        mutableScreen.value = when {
            culinary.history != null -> culinary.copy(history = null)
            culinary.gallery != null -> culinary.copy(gallery = null)
            culinary.dishOverview != null -> culinary.copy(dishOverview = null)
            culinary.detail != null -> culinary.copy(detail = null)
            culinary.preorders != null -> culinary.copy(preorders = null)
            else -> return leaveCulinary()
        }
    }

    /** Leaves the culinary screen for the screen a reminder opened it from, else Home. */
    fun leaveCulinary() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        mutableScreen.value = culinary.reminderParent ?: culinary.home
    }

    fun closeCulinaryAdministration() {
        val administration = mutableScreen.value as? SessionScreen.CulinaryAdministration ?: return
        mutableScreen.value = administration.home
    }

    fun dismissCulinaryAdministrationSaved() {
        val administration = mutableScreen.value as? SessionScreen.CulinaryAdministration ?: return
        mutableScreen.value = administration.copy(saved = false)
    }

    internal val kitchenPlans by lazy { KitchenPlanRepository(database, api, endpoint) }

    /**
     * Loads the shown kitchen day: the network plan as soon as it arrives (else the cached one),
     * and a failure once 15 seconds pass with nothing shown.
     */
    fun loadKitchen() {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        val active = kitchen.copy(loading = true).also { mutableScreen.value = it }
        viewModelScope.launch {
            val shown = kotlin.jvm.internal.Ref.ObjectRef<KitchenPlanResult?>()
            val deadline = launch { kitchenLoadingDeadline(shown, active) }
            val result = kitchenPlans.read(active.home.session, active.day) { publishKitchenResult(it, shown, active) }
            publishKitchenResult(result, shown, active)
            deadline.cancel()
        }
    }

    fun refreshKitchen() = loadKitchen()

    /** Refreshes the kitchen every 20 seconds while the caller runs (the screen is resumed). */
    suspend fun keepKitchenUpdated() = refreshKitchenPeriodically(this)

    /** The day steppers: [offset] days from the shown day. */
    fun stepKitchenDay(offset: Int) {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        val day = shiftedCulinaryDay(kitchen.day, offset) ?: return
        mutableScreen.value = kitchen.copy(day = day, plan = null)
        loadKitchen()
    }

    /** Closes the plan's modal; the date picker hands the [day] it chose, which is then shown. */
    fun closeKitchenPlanModal(day: String? = null) {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        if (day == null || day == kitchen.day) {
            mutableScreen.value = kitchen.copy(planModal = null)
            return
        }
        mutableScreen.value = kitchen.copy(planModal = null, day = day, plan = null)
        loadKitchen()
    }

    fun closeKitchenWeightHistory() {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        mutableScreen.value = kitchen.copy(weightHistory = null)
    }

    fun closeKitchenOrderHistory() {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        mutableScreen.value = kitchen.copy(orderHistory = null)
    }

    /** Closes the weight proposal editor. */
    fun closeKitchenWeights() {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        mutableScreen.value = kitchen.copy(weightEditor = null)
    }

    /** The kitchen's back arrow and system back: to the screen it was opened from, else Home. */
    fun closeKitchen() {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        mutableScreen.value = kitchen.returnTo ?: kitchen.home
    }

    // --- Stores (areas A4, A5, A8) ---
    /** Storefront directory, reports and local versions; the Flutter app's saved directory stands in. */
    internal val storefronts = StorefrontRepository(database, api, endpoint, FlutterStorefrontReports(app.filesDir, endpoint) { flutterSession.read() })

    /** Only a role that manages storefronts may add to the directory from the map. */
    internal fun canManageStorefrontDirectory(storefronts: SessionScreen.Storefronts): Boolean =
        storefronts.analytics.home.session.profile.canManageStorefronts

    /** Opens a storefront's photo attachment on the store's screen and loads its saved and queued photos. */
    internal fun openStorefrontAttachment(id: String) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val store = active.store ?: return
        val entry = active.entries.firstOrNull { it.id == id } ?: return
        val opened = StorefrontAttachmentView(entry)
        val starting = active.copy(attachment = opened)
        mutableScreen.value = starting
        viewModelScope.launch { loadStorefrontAttachment(active, store, entry, opened, starting) }
    }

    // --- Administration (area A12) ---
    /** The account socket's users channel while it serves this session's users; null without one. */
    internal var managedUserChannel: ManagedUserChannel? = null

    /** Puts a loaded roster's size on the users tile; the online set stays while the session is the same. */
    internal fun publishManagedUserRoster(session: Session, roster: List<ManagedUser>) {
        val current = mutableManagedUserActivity.value?.takeIf { it.session === session }
        mutableManagedUserActivity.value = (current ?: ManagedUserActivity(session)).copy(total = roster.size)
    }

    // --- No sales (area A5) ---
    /** Drafts sent in this run, shown as done in the queue until the next refresh. */
    internal val noSalesQueueHistory = NoSalesQueueHistory()
    internal val noSales by lazy { NoSalesRepository(database, api, endpoint, app.cacheDir, noSalesQueueHistory) }
    internal val noSalesDailySales by lazy { NoSalesDailySalesRepository(database, api, endpoint, app.cacheDir) }
    internal val noSalesProducts by lazy { NoSalesProductsRepository(database, endpoint, api, catalog) }

    /** Sessions whose no-sales report was downloaded in this run. */
    private val preparedNoSales = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Session, Boolean>())

    /** The open no-sales report (NoSales with open) of [session], if [screen] shows it. */
    internal fun activeNoSalesLive(session: Session, screen: SessionScreen = mutableScreen.value): SessionScreen.NoSales? =
        (screen as? SessionScreen.NoSales)?.takeIf { it.open && it.home.session === session }

    /** The analytics dashboard (NoSales without open) of [session], if [screen] shows it. */
    internal fun activeAnalyticsDashboard(session: Session, screen: SessionScreen = mutableScreen.value): SessionScreen.NoSales? =
        (screen as? SessionScreen.NoSales)?.takeIf { !it.open && it.home.session === session }

    /** Live changes wait while a check is being edited or saved, so they don't replace it. */
    internal val SessionScreen.NoSales.blocksLiveRefresh: Boolean
        get() = editor != null || saving || locking

    /** Runs [block] off the main thread. */
    internal suspend fun <T> io(block: suspend kotlinx.coroutines.CoroutineScope.() -> T): T =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO, block)

    internal fun hasPreparedNoSales(session: Session): Boolean = session in preparedNoSales

    /** Downloads the session's no-sales report into the local read model. */
    internal suspend fun prepareNoSales(session: Session): CatalogSyncResult =
        noSales.refresh(session).also {
            if (it == CatalogSyncResult.Updated || it == CatalogSyncResult.Current) preparedNoSales += session
        }

    /** Each store's archived check days (count and first/last check time); empty when unavailable. */
    internal suspend fun prepareNoSalesTiming(session: Session): Map<String, List<NoSalesArchivedDay>> =
        try {
            api.noSalesArchivedDays(session)
        } catch (_: AuthException) {
            emptyMap()
        }

    // No-sales history (Аналитика Отс. Продаж): report dates, each day's stores, a store's checks.

    /** A day of an archive history read ahead, for the session and day it was read for. */
    data class ArchiveDayPreparation<T>(val session: Session, val day: String, val data: kotlinx.coroutines.Deferred<T>) {
        fun matches(session: Session, day: String): Boolean = this.session === session && this.day == day
    }

    /** Products and daily sales of one history day's positions. */
    internal data class ArchiveDayDetails(
        val products: Map<String, ArchiveHistoryProduct>,
        val sales: Map<String, NoSalesDailySales>,
    )

    internal var prefetchedNoSalesDay: ArchiveDayPreparation<List<NoSalesArchiveStore>>? = null

    /** The day's no-sales reports grouped by store, titled from the store directory. */
    internal suspend fun readNoSalesArchiveDay(home: SessionScreen.Home, day: String): List<NoSalesArchiveStore> {
        val names = stores.directory(home.session).associate { it.code.lowercase() to it.title }
        return archive.noSalesHistoryDay(home.session, day, names)
    }

    /** Starts reading [day] ahead, unless it is already being read for this session. */
    internal fun prepareNoSalesArchiveDay(home: SessionScreen.Home, day: String) {
        if (prefetchedNoSalesDay?.matches(home.session, day) == true) return
        prefetchedNoSalesDay?.data?.cancel()
        prefetchedNoSalesDay = ArchiveDayPreparation(home.session, day, viewModelScope.async { readNoSalesArchiveDay(home, day) })
    }

    /** The catalog products behind archive articles, keyed by article. */
    internal suspend fun loadArchiveHistoryProducts(
        session: Session,
        productIds: List<String>,
        refresh: Boolean = false,
        storeIds: List<String> = emptyList(),
    ): Map<String, ArchiveHistoryProduct> {
        if (refresh) catalog.refresh(session, force = false)
        return catalog.stockProducts(session, storeIds.singleOrNull(), productIds).mapValues { ArchiveHistoryProduct(it.value) }
    }

    /** Daily sales of [articles] in [storeCodes] from [date] on, each store's export refreshed first when asked. */
    internal suspend fun loadArchiveHistorySales(
        session: Session,
        storeCodes: List<String>,
        date: String,
        articles: List<String>,
        refresh: Boolean = false,
        includeSales: Boolean = true,
    ): Map<String, NoSalesDailySales> {
        if (!includeSales) return emptyMap()
        if (refresh) storeCodes.forEach { noSalesDailySales.refresh(session, it, allowed = true, force = false) }
        return noSalesDailySales.readArchive(session, storeCodes, date, articles)
    }

    internal suspend fun prepareArchiveDayDetails(
        session: Session,
        day: String,
        storeCodes: List<String>,
        productIds: List<String>,
    ): ArchiveDayDetails = ArchiveDayDetails(
        products = loadArchiveHistoryProducts(session, productIds.distinct()),
        sales = loadArchiveHistorySales(session, storeCodes, day, productIds.distinct(), refresh = true),
    )

    /** The dashboard's history card: the report dates, the newest day read ahead. */
    fun openNoSalesHistory() {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        showNoSalesHistory(SessionScreen.NoSalesHistory(analytics, loading = true))
    }

    private fun showNoSalesHistory(loading: SessionScreen.NoSalesHistory) {
        mutableScreen.value = loading
        val home = loading.analytics.home
        viewModelScope.launch { fetchNoSalesHistory(loading, home.session, home, loading) }
    }

    fun reloadNoSalesHistory() {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        if (history.date == null) prefetchedNoSalesDay = null
        showNoSalesHistory(history.copy(loading = true, failed = false))
    }

    fun selectNoSalesHistoryDate(day: ReportHistoryDate) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        showNoSalesHistory(
            history.copy(date = day, stores = emptyList(), store = null, showPositions = false, period = null, loading = true, failed = false),
        )
    }

    /** Opens a store's checks of the shown day, under [filter]. */
    fun selectNoSalesHistoryStore(code: String, filter: IlliquidsFilter = IlliquidsFilter.All) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        mutableScreen.value = history.copy(store = code, filter = filter, showPositions = true)
    }

    fun toggleNoSalesHistorySold() {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        mutableScreen.value = history.copy(onlySold = !history.onlySold)
    }

    /** Shows every check of the 30 days up to the shown day instead of the day's; the period is read once. */
    fun toggleNoSalesHistoryPeriod() {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        val day = history.date ?: return
        val shown = history.copy(showPeriod = !history.showPeriod)
        mutableScreen.value = shown
        if (!shown.showPeriod || shown.period != null) return
        val session = history.analytics.home.session
        viewModelScope.launch {
            val period = try {
                archive.noSalesHistoryPeriod(shiftedCulinaryDay(day.iso, -29) ?: day.iso, day.iso, session, history.store)
            } catch (_: AuthException) {
                null
            } catch (_: java.io.IOException) {
                null
            } catch (_: org.json.JSONException) {
                null
            }
            val current = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return@launch
            if (current.date == day && current.analytics === history.analytics) {
                mutableScreen.value = current.copy(period = period, showPeriod = period != null && current.showPeriod)
            }
        }
    }

    /** Back: a store's checks return to the day's stores, a day to the dates, the dates to the dashboard; [leave] goes straight back. */
    fun closeNoSalesHistory(leave: Boolean = false) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        mutableScreen.value = when {
            leave -> history.analytics
            history.showPositions -> history.copy(showPositions = false, store = null, filter = IlliquidsFilter.All)
            history.date != null -> history.copy(date = null, stores = emptyList(), period = null, showPeriod = false)
            else -> history.analytics
        }
    }
}
