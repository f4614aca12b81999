package com.bravilia.aa.nativeapp

import androidx.compose.ui.text.input.TextFieldValue
import android.app.Application
import androidx.compose.ui.geometry.Rect
import android.graphics.Bitmap
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteException
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.util.Date
import java.util.UUID
import kotlin.Triple
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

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

/** Asks the clustering loop (the account link's) to re-read the shown store and product. */
internal fun requestClusteringRefresh(updates: Channel<Pair<String?, String?>>, screen: SessionScreen.Clustering) {
    updates.trySend(screen.storeCode to screen.product?.id)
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
    internal val stores = StoreSnapshotRepository(database, api, endpoint)
    internal val archive = ArchiveRepository(database, api, endpoint)
    internal val warehouse = WarehouseRepository(database, api, endpoint)
    val catalog = ProductCatalog(database, api, endpoint, app.cacheDir)
    internal val catalogSyncTimes: SharedPreferences = app.getSharedPreferences("catalog_sync_times", Context.MODE_PRIVATE)
    val mutableScreen = MutableStateFlow<SessionScreen>(SessionScreen.Starting)

    // Live link: the socket factory at the server's address, and the account socket's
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
                (mutableScreen.value as? SessionScreen.Home)?.let { homeShown(it, startup = true) }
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
        (mutableScreen.value as? SessionScreen.Home)?.let { homeShown(it, startup = true) }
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
            if (mutableScreen.value === busy) {
                mutableScreen.value = home
                homeShown(home, startup = true)
            }
        }
    }

    /** The "logout" row of the settings: forgets the saved session and returns to sign-in. */
    fun signOutFromSettings() {
        val session = mutableScreen.value.accountHome?.session ?: return
        pushRegistration.unregister(session.profile)
        mutableScreen.value = SessionScreen.Starting
        appUpdateChecks?.cancel()
        viewModelScope.launch {
            pushRegistration.deleteToken()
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

    /** Key of the account's last catalog sync time in catalogSyncTimes. */
    internal fun catalogSyncKey(session: Session): String =
        "$endpoint|${session.profile.organization}|${session.profile.id}"

    // --- Home ---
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

    /** Changes Home only while it still shows this session (atomically: Home's quiet refreshes may resume off the main thread). */
    private fun updateHome(session: Session, change: (SessionScreen.Home) -> SessionScreen.Home) {
        mutableScreen.update { screen -> (screen as? SessionScreen.Home)?.takeIf { it.session === session }?.let(change) ?: screen }
    }

    fun openPlatformOrganizations() {
        openFromHome { SessionScreen.PlatformOrganizations(it) } ?: return
        refreshPlatformOrganizations()
    }

    fun openAnalytics() {
        openFromHome { SessionScreen.NoSales(it) }
    }

    fun openWarehouse() {
        openFromHome { SessionScreen.Warehouse(it) } ?: return
        refreshWarehouse()
    }


    fun openCulinaryAdministration() {
        openFromHome { SessionScreen.CulinaryAdministration(it) } ?: return
        reloadCulinaryAdministration()
    }

    /** Opens today's kitchen plan at the last period that has begun (Morning before the first). */
    fun openKitchen() {
        val now = java.text.SimpleDateFormat("HH:mm", java.util.Locale.ROOT).format(java.util.Date())
        val period = KitchenPeriod.entries.lastOrNull { it.hour <= now } ?: KitchenPeriod.entries.first()
        openFromHome { SessionScreen.Kitchen(it, culinaryDay(), period) } ?: return
        loadKitchen()
    }

    fun openMessenger() {
        // Presence and avatars the chat already holds; later changes arrive through ChatPresenceSync/ChatAvatarSync.
        openFromHome { home ->
            val chat = chatFor(home.session)
            SessionScreen.Messenger(home, presence = chat?.presence?.value.orEmpty(), avatars = chat?.avatars?.value.orEmpty())
        } ?: return
        refreshMessenger()
    }

    fun openNotes() {
        openFromHome { SessionScreen.Notes(it) }
    }

    fun openStoreTasks() {
        openFromHome { SessionScreen.Tasks(it) }
    }

    fun openSearch() {
        val home = mutableScreen.value.accountHome ?: return
        val search = openFromHome { SessionScreen.Search(it, sort = preferredCatalogSort(home.session), loading = true) } ?: return
        viewModelScope.launch { syncCatalogSearch(search) }
    }

    fun openInstruction() {
        openFromHome { SessionScreen.Instruction(it) }
    }

    fun openArchive() {
        val loading = openFromHome { SessionScreen.Archive(it, loading = true) } ?: return
        viewModelScope.launch { loadArchive(loading) }
    }

    fun openMaintenanceAdministration() {
        openFromHome { SessionScreen.MaintenanceAdmin(it) } ?: return
        reloadMaintenanceAdministration()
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

    /** Back from the weather, the update history or the instruction: returns to their home. */
    fun closeWeather() {
        (mutableScreen.value as? SessionScreen.Weather)?.let { mutableScreen.value = it.home }
    }

    fun closeUpdateHistory() {
        (mutableScreen.value as? SessionScreen.UpdateHistory)?.let { mutableScreen.value = it.home }
    }

    /** The instruction's lessons: back leaves them, the buttons step between them, the last one completes them. */
    fun closeInstruction() {
        (mutableScreen.value as? SessionScreen.Instruction)?.let { mutableScreen.value = it.home }
    }

    fun nextInstructionStep() {
        val lesson = mutableScreen.value as? SessionScreen.Instruction ?: return
        mutableScreen.value = lesson.copy(step = (lesson.step + 1).coerceAtMost(instructionLessons.lastIndex), scrollOffset = 0)
    }

    fun previousInstructionStep() {
        val lesson = mutableScreen.value as? SessionScreen.Instruction ?: return
        mutableScreen.value = lesson.copy(step = (lesson.step - 1).coerceAtLeast(0), scrollOffset = 0)
    }

    fun completeInstruction() = closeInstruction()

    /** A lesson's practice button: the practice on the code's own data for [store], keeping the lesson's scroll. */
    fun openInstructionPractice(store: InstructionStore, scrollOffset: Int) {
        val lesson = mutableScreen.value as? SessionScreen.Instruction ?: return
        mutableScreen.value = SessionScreen.InstructionPractice(lesson.copy(scrollOffset = scrollOffset), store)
    }

    /** Reads the organization's branding again (BrandingRefreshLoop): shown at once and kept with the saved session. */
    suspend fun refreshBranding(session: Session) {
        val branding = try {
            api.organizationBranding(session)
        } catch (_: AuthException) {
            return
        } ?: return
        session.branding.value = branding
        try {
            store.saveBranding(session, branding)
        } catch (_: android.database.sqlite.SQLiteException) {
        }
    }

    /** Back from the settings index: returns to the account home. */
    fun closeSettings() {
        val settings = mutableScreen.value as? SessionScreen.Settings ?: return
        mutableScreen.value = settings.home
    }

    /** The settings' media cache actions: empties the cached avatars and photos once at a time. */
    fun clearMediaCachesFromSettings() {
        val settings = mutableScreen.value as? SessionScreen.Settings ?: return
        if (settings.clearingCache) return
        mutableScreen.value = settings.copy(clearingCache = true)
        viewModelScope.launch {
            chatAvatars.clear()
            archivePhotos.clear()
            archiveOutputs.clear()
            dismissCacheCleanup()
        }
    }

    /** Ends the settings' cache-clearing state. */
    fun dismissCacheCleanup() {
        val settings = mutableScreen.value as? SessionScreen.Settings ?: return
        if (settings.clearingCache) mutableScreen.value = settings.copy(clearingCache = false)
    }

    /** Whether [destination] can open for this home: the same rules as the Home tiles. */
    fun startupAvailable(destination: MobileStartupDestination, home: SessionScreen.Home): Boolean {
        val profile = home.session.profile
        return when (destination) {
            MobileStartupDestination.Home, MobileStartupDestination.Settings, MobileStartupDestination.Instruction -> true
            MobileStartupDestination.Analytics, MobileStartupDestination.NoSales, MobileStartupDestination.ReportHistory,
            MobileStartupDestination.Clustering, MobileStartupDestination.Stock, MobileStartupDestination.SubgroupSearch -> profile.canOpenAnalytics
            MobileStartupDestination.Search -> profile.canSearch
            MobileStartupDestination.Tasks -> profile.canSearch && !profile.isOrganizationRoot
            MobileStartupDestination.Notes, MobileStartupDestination.NotesAnalytics -> notesAvailable(home.session)
            MobileStartupDestination.Messenger -> messengerAvailable(home.session)
            MobileStartupDestination.Archive -> home.archiveAllowed
            MobileStartupDestination.Organizations -> profile.isPlatformRoot
            MobileStartupDestination.Users, MobileStartupDestination.RolePermissions -> home.usersAllowed
            MobileStartupDestination.Admin, MobileStartupDestination.Emergency -> profile.adminFlag == true
        }
    }

    /** The push token's registration for the served account, and its notification permission prompt. */
    internal val pushRegistration = AccountPushRegistration(app)
    val pushPermissionRequest: kotlinx.coroutines.flow.StateFlow<Boolean> get() = pushRegistration.permissionRequest

    fun markPushPermissionAsked() = pushRegistration.markPermissionAsked()

    /** A tapped push notice that started the app, opened once its home is shown. */
    internal var pendingPushTarget: android.content.Intent? = null

    /** The update checks of the Home shown last (checkAppUpdates), while it is online. */
    private var appUpdateChecks: kotlinx.coroutines.Job? = null

    /** Each Home opened by the start, a sign-in or a reconnect; the start and sign-in also open the startup screen. */
    private fun homeShown(home: SessionScreen.Home, startup: Boolean) {
        appUpdateChecks?.cancel()
        appUpdateChecks = if (home.offline) null else launchAppUpdateChecks(home)
        if (!startup) return
        val push = pendingPushTarget
        pendingPushTarget = null
        if (push != null) openPushTarget(push) else openStartupDestination(home)
    }

    /** After the start or a sign-in: opens the startup screen chosen in Settings over Home. */
    internal fun openStartupDestination(home: SessionScreen.Home) {
        if (mutableScreen.value !== home) return
        val destination = settings.startupDestination()
        if (!startupAvailable(destination, home)) return
        when (destination) {
            MobileStartupDestination.Home -> Unit
            MobileStartupDestination.Analytics, MobileStartupDestination.NoSales, MobileStartupDestination.ReportHistory,
            MobileStartupDestination.Clustering, MobileStartupDestination.Stock, MobileStartupDestination.SubgroupSearch -> openAnalytics()
            MobileStartupDestination.Search -> openSearch()
            MobileStartupDestination.Instruction -> openInstruction()
            MobileStartupDestination.Tasks -> openStoreTasks()
            MobileStartupDestination.Notes -> openNotes()
            MobileStartupDestination.NotesAnalytics -> openFromHome { SessionScreen.Notes(it, analytics = true) }
            MobileStartupDestination.Messenger -> openMessenger()
            MobileStartupDestination.Archive -> openArchive()
            MobileStartupDestination.Organizations -> openPlatformOrganizations()
            MobileStartupDestination.Users, MobileStartupDestination.RolePermissions -> openManagedUsers()
            MobileStartupDestination.Admin -> openMaintenanceAdministration()
            MobileStartupDestination.Emergency -> openEmergencyAdministration()
            MobileStartupDestination.Settings -> openSettings()
        }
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
        viewModelScope.launch { recoverOfflineHome(home, quiet = false) }
    }

    /** Validates [home]'s session again and reopens Home online; [quiet] (the watcher's retries) shows no failure message. */
    internal suspend fun recoverOfflineHome(home: SessionScreen.Home, quiet: Boolean) {
        val busy = home.copy(isBusy = true, message = null)
        mutableScreen.value = busy
        val restored = try {
            api.restore(busy.session)
        } catch (error: AuthException) {
            if (mutableScreen.value === busy) mutableScreen.value = if (quiet) home else home.copy(message = error.reason.messageResource())
            return
        }
        store.replaceCurrent(busy.session, restored)
        val online = coroutineScope { sessionHome(this, restored, offline = false, refreshDirectory = true) }
        if (mutableScreen.value === busy) {
            mutableScreen.value = online
            homeShown(online, startup = false)
        }
    }

    /** The notice that the signed-in account's profile changed (AccountProfileBanner), until dismissed. */
    val accountProfileNotice = MutableStateFlow<AccountProfileNotice?>(null)

    fun dismissAccountProfileNotice(notice: AccountProfileNotice) {
        accountProfileNotice.compareAndSet(notice, null)
    }

    /** Whether the app is in the foreground (MainActivity started); the offline recovery runs only then. */
    internal val offlineRecoveryForeground = MutableStateFlow(false)

    /** The network request held while a session that writes the offline queues is shown. */
    private var offlineNetwork: android.net.ConnectivityManager.NetworkCallback? = null

    internal fun retainOfflineNetwork(connectivity: android.net.ConnectivityManager) {
        if (offlineNetwork != null) return
        val callback = object : android.net.ConnectivityManager.NetworkCallback() {}
        connectivity.requestNetwork(
            android.net.NetworkRequest.Builder().addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback,
        )
        offlineNetwork = callback
    }

    internal fun releaseOfflineNetwork(connectivity: android.net.ConnectivityManager) {
        offlineNetwork?.let(connectivity::unregisterNetworkCallback)
        offlineNetwork = null
    }

    init {
        // The queues' replay on connectivity and the offline Home's reconnect watch the screen for the model's life.
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) { ScreenWatcher(app, this@SessionViewModel).watch() }
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) { SessionRecoveryWatcher(app, this@SessionViewModel).watch() }
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) { replayWarehouseMarks(app.getSystemService(android.net.ConnectivityManager::class.java)) }
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.Main) { observeClusteringSessions(app) }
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
    // --- Archive ---
    /** The last report-occurrence dates loaded for a history selection, shared by its screens. */
    internal val archiveOccurrences = MutableStateFlow<ArchiveOccurrenceState?>(null)

    /** Report workbooks and photos staged for sharing or saving, under the cache folder the FileProvider serves. */
    internal val archiveOutputs by lazy { ArchiveOutputs(getApplication<Application>().cacheDir, api) }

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

    /** Archive photos downloaded for viewing, under the cache folder. */
    internal val archivePhotos by lazy { ArchivePhotoLoader(getApplication<Application>().cacheDir, api) }

    /** Opens a photo of the open report: the report moves to [SessionScreen.Archive.report] with the photo loading. */
    fun openArchivePhoto(url: String) {
        val active = mutableScreen.value as? SessionScreen.Archive ?: return
        val report = active.selectedReport ?: active.report ?: return
        val source = ArchivePhotoSource.parse(url) ?: return
        val loading = active.copy(selectedReport = null, report = report.copy(photo = ArchivePhotoView()))
        mutableScreen.value = loading
        viewModelScope.launch {
            val file = archivePhotos.get(active.home.session, source)
            if (mutableScreen.value === loading) mutableScreen.value = loading.copy(report = report.copy(photo = ArchivePhotoView(file, loading = false)))
        }
    }

    private fun updateArchivePhoto(change: (ArchivePhotoView) -> ArchivePhotoView?) {
        val active = mutableScreen.value as? SessionScreen.Archive ?: return
        val report = active.report ?: return
        mutableScreen.value = active.copy(report = report.copy(photo = change(report.photo ?: return)))
    }

    fun closeArchivePhoto() = updateArchivePhoto { null }

    fun openArchiveCrop() = updateArchivePhoto { it.copy(crop = ArchiveCropView(), product = null) }

    fun closeArchiveCrop() = updateArchivePhoto { it.copy(crop = null) }

    /** Reads a barcode in the chosen part of the photo (fractions 0..1) and looks its product up. */
    fun scanArchiveCrop(image: Bitmap, region: Rect) {
        val active = mutableScreen.value as? SessionScreen.Archive ?: return
        val report = active.report ?: return
        val photo = report.photo ?: return
        val pending = active.copy(report = report.copy(photo = photo.copy(crop = ArchiveCropView(scanning = true))))
        mutableScreen.value = pending
        viewModelScope.launch { runScanArchiveCrop(image, region, pending, photo, active.home.session, active, report) }
    }

    // Warehouse picking: openWarehouse (the Home tile) is in the Home block.
    private fun updateWarehouse(change: (SessionScreen.Warehouse) -> SessionScreen.Warehouse) {
        val screen = mutableScreen.value as? SessionScreen.Warehouse ?: return
        mutableScreen.value = change(screen)
    }

    /** Reads the list again (sending the queued marks); [resolve] rebases the conflicting ones first. */
    private fun loadWarehouse(resolve: Boolean) {
        val screen = mutableScreen.value as? SessionScreen.Warehouse ?: return
        if (screen.refreshing) return
        mutableScreen.value = screen.copy(refreshing = true)
        val session = screen.home.session
        viewModelScope.launch {
            val result = warehouse.refresh(session, resolve)
            val snapshot = warehouse.snapshot(session)
            updateWarehouse { it.copy(snapshot = snapshot, feedback = it.feedback.afterRefresh(result), refreshing = false) }
        }
    }

    fun refreshWarehouse() = loadWarehouse(resolve = false)

    fun resolveWarehouseConflicts() = loadWarehouse(resolve = true)

    fun selectWarehouseStore(code: String) = updateWarehouse { it.copy(route = WarehouseRoute(code), query = "", collected = false) }

    fun setWarehouseQuery(query: String) = updateWarehouse { it.copy(query = query) }

    fun setWarehouseTab(collected: Boolean) = updateWarehouse { it.copy(collected = collected) }

    /** Back leaves a store for the store list, then goes home; [home] goes home at once. */
    fun closeWarehouse(home: Boolean = false) {
        val screen = mutableScreen.value as? SessionScreen.Warehouse ?: return
        mutableScreen.value = if (!home && screen.route.storeCode != null) screen.copy(route = WarehouseRoute()) else screen.home
    }

    /** Sends the shown account's queued warehouse marks when a network comes back (and every 20 s while any is queued). */
    private suspend fun replayWarehouseMarks(connectivity: android.net.ConnectivityManager) {
        mutableScreen.transform { WarehouseReplayMapCollector<SessionScreen>(this).emit(it) }
            .distinctUntilChanged()
            .collectLatest { session ->
                session ?: return@collectLatest
                connectivity.queueReplayWakeups().conflate().collect {
                    val sync = warehouse.sync(session) ?: return@collect
                    val snapshot = warehouse.snapshot(session)
                    updateWarehouse { if (it.home.session !== session) it else it.copy(snapshot = snapshot, feedback = it.feedback.afterQueue(sync)) }
                }
            }
    }

    /** Marks an item collected or not: queued locally first, then sent; it stays queued while the server is away. */
    fun setCollected(id: String, collected: Boolean) {
        val session = (mutableScreen.value as? SessionScreen.Warehouse ?: return).home.session
        viewModelScope.launch {
            warehouse.mark(session, id, collected)
            val queued = warehouse.snapshot(session)
            updateWarehouse { it.copy(snapshot = queued) }
            val sync = warehouse.sync(session)
            val snapshot = warehouse.snapshot(session)
            updateWarehouse { it.copy(snapshot = snapshot, feedback = sync?.let(it.feedback::afterQueue) ?: it.feedback) }
        }
    }

    // --- Culinary ---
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

    /** The date strip: shows [day]'s overview of the same store. */
    fun setCulinaryDay(day: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (day == culinary.day) return
        val view = culinary.copy(day = day, snapshot = null, drafts = emptyList(), loading = true, message = null)
        mutableScreen.value = view
        loadCulinary(view)
    }

    internal val culinaryHistory by lazy { CulinaryHistoryRepository(database, api, endpoint) }

    /** Opens [product]'s history in the shown store, from the shown day back. */
    fun openCulinaryHistory(product: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val store = culinary.store ?: return
        val dish = culinary.snapshot?.dishes?.firstOrNull { it.id == product } ?: return
        val pending = CulinaryHistoryView(dish, loading = true, offline = culinary.offline)
        val active = culinary.copy(history = pending)
        mutableScreen.value = active
        loadCulinaryHistory(false, active, pending, store, pending)
    }

    /** The history's retry: reads it again from the server. */
    fun retryCulinaryHistory() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val store = culinary.store ?: return
        val history = culinary.history?.takeUnless { it.loading } ?: return
        val pending = history.copy(loading = true, message = null)
        val active = culinary.copy(history = pending)
        mutableScreen.value = active
        loadCulinaryHistory(true, active, history, store, pending)
    }

    /** A history checkpoint's photo: its saved copy, else the server's. */
    fun openCulinaryHistoryPhoto(date: String, slot: CulinarySlot) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val history = culinary.history ?: return
        val checkpoint = history.days.firstOrNull { it.date == date }?.checkpoints?.get(slot) ?: return
        if (checkpoint.localFile == null && checkpoint.photo == null) return
        val time = culinary.snapshot?.times?.get(slot) ?: slot.time
        showCulinaryPhoto(culinary, CulinaryPhotoViewer(history.dish.name, "$date $time", checkpoint.localFile, day = date, store = culinary.store), checkpoint.photo)
    }

    /** The photo of the shown day's check [entry]: the local copy waiting for upload, else the server's. */
    fun openCulinaryPhoto(entry: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val snapshot = culinary.snapshot ?: return
        val check = snapshot.checks.firstOrNull { it.entry == entry } ?: return
        val dish = snapshot.dishes.firstOrNull { it.id == check.product }?.name ?: check.product
        val local = check.localPhoto?.let { culinaryPhotoFiles.file(culinary.home.session, it) }
        val time = check.capturedAt?.let { culinaryDateFormat("HH:mm").format(java.util.Date(it)) }.orEmpty()
        showCulinaryPhoto(culinary, CulinaryPhotoViewer(dish, time, local, interimEntry = entry, day = culinary.day, store = culinary.store), check.photo)
    }

    /** Shows [viewer]; without a file yet, [address] is fetched into the cache and shown when it arrives. */
    private fun showCulinaryPhoto(culinary: SessionScreen.Culinary, viewer: CulinaryPhotoViewer, address: String?) {
        val pending = viewer.copy(loading = viewer.file == null && address != null)
        mutableScreen.value = culinary.copy(photo = pending)
        if (!pending.loading || address == null) return
        viewModelScope.launch {
            val shown = pending.copy(file = culinaryCachedPhoto(culinary.home.session, address, culinary.offline), loading = false)
            val current = mutableScreen.value as? SessionScreen.Culinary ?: return@launch
            if (current.photo?.id == pending.id) mutableScreen.value = current.copy(photo = shown)
        }
    }

    private val culinaryPhotoFiles by lazy { CulinaryPhotoFiles(app, endpoint) }

    /** The file a checkpoint photo's thumbnail decodes from: the local copy, else the cached preview (or original). */
    internal suspend fun culinaryPhotoPreview(session: Session, local: String?, original: String?, thumbnail: String?, offline: Boolean): File? {
        local?.let { return culinaryPhotoFiles.file(session, it) }
        return culinaryCachedPhoto(session, thumbnail ?: original ?: return null, offline)
    }

    internal suspend fun culinaryOriginalPreview(session: Session, original: String): File? =
        culinaryCachedPhoto(session, original, false)

    /** [address]'s copy in the cache, downloaded first unless [offline]; null when it can't be had. */
    private suspend fun culinaryCachedPhoto(session: Session, address: String, offline: Boolean): File? {
        val file = File(app.cacheDir, "culinary-photos/${address.hashCode().toUInt().toString(16)}.jpg")
        if (file.isFile || offline) return file.takeIf { it.isFile }
        return try {
            file.parentFile?.mkdirs()
            api.downloadCulinaryPhoto(session, address, file)
            file.takeIf { it.isFile }
        } catch (_: AuthException) {
            null
        } catch (_: IOException) {
            null
        }
    }

    /** A history day's shipment of [slot], in the shipment editor. */
    fun openCulinaryHistoryShipment(date: String, slot: CulinarySlot) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val history = culinary.history ?: return
        val badge = history.days.firstOrNull { it.date == date }?.shipmentBadges?.get(slot) ?: return
        mutableScreen.value = culinary.copy(
            shipmentEditor = CulinaryShipmentEditor(history.dish.id, slot, badge, badge.editable, store = culinary.store, day = date),
        )
    }

    fun closeCulinaryShipment() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (culinary.shipmentEditor?.saving == true) return
        mutableScreen.value = culinary.copy(shipmentEditor = null)
    }

    /** Sends the edited shipment [weight]; saved, the editor closes and what it was opened over is read again. */
    fun saveCulinaryShipment(weight: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val editor = culinary.shipmentEditor?.takeUnless { it.saving } ?: return
        val store = editor.store ?: culinary.store ?: return
        val saving = editor.copy(saving = true, error = null)
        mutableScreen.value = culinary.copy(shipmentEditor = saving)
        viewModelScope.launch {
            val error = try {
                api.changeCulinaryShipment(culinary.home.session, editor.day ?: culinary.day, store, editor.product, editor.slot, parseCulinaryStock(weight)?.toPlainString() ?: weight)
                null
            } catch (failure: AuthException) {
                failure.reason.messageResource()
            } catch (_: IOException) {
                R.string.culinary_unavailable
            }
            val current = mutableScreen.value as? SessionScreen.Culinary ?: return@launch
            if (current.shipmentEditor !== saving) return@launch
            if (error != null) {
                mutableScreen.value = current.copy(shipmentEditor = saving.copy(saving = false, error = error))
                return@launch
            }
            mutableScreen.value = current.copy(shipmentEditor = null)
            if (current.history != null) retryCulinaryHistory() else refreshCulinary()
        }
    }

    /** The preorder form for the history's dish, on the shown day. */
    fun openCulinaryHistoryPreorder() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val history = culinary.history ?: return
        mutableScreen.value = culinary.copy(preorders = CulinaryPreorderView(culinary.day, composeProduct = history.dish.id))
    }

    /** The means of [product] (the history's dish by default) in [store] (the shown one), read from the server. */
    fun openCulinaryMeanEditor(product: String? = null, store: String? = null) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val id = product ?: culinary.history?.dish?.id ?: return
        val dish = culinary.history?.dish?.takeIf { it.id == id }
            ?: culinary.snapshot?.dishes?.firstOrNull { it.id == id } ?: return
        val shop = store ?: culinary.store ?: return
        val pending = CulinaryMeanEditor(dish, shop, busy = true)
        mutableScreen.value = culinary.copy(meanEditor = pending)
        viewModelScope.launch {
            val loaded = try {
                pending.copy(board = api.culinaryMeanAdjustments(culinary.home.session, shop, id), busy = false)
            } catch (error: AuthException) {
                pending.copy(busy = false, error = error.reason.messageResource())
            } catch (_: IOException) {
                pending.copy(busy = false, error = R.string.culinary_unavailable)
            }
            val current = mutableScreen.value as? SessionScreen.Culinary ?: return@launch
            if (current.meanEditor === pending) mutableScreen.value = current.copy(meanEditor = loaded)
        }
    }

    fun closeCulinaryMeanEditor() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (culinary.meanEditor?.busy == true) return
        mutableScreen.value = culinary.copy(meanEditor = null)
    }

    /** Sends [changes] to the editor's board; once the returned board reflects them, the editor closes and the view is read again. */
    internal fun saveCulinaryMeans(changes: Map<CulinarySlot, CulinaryMeanChange>) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val editor = culinary.meanEditor?.takeUnless { it.busy } ?: return
        val store = editor.store ?: return
        val saving = editor.copy(busy = true, error = null)
        mutableScreen.value = culinary.copy(meanEditor = saving)
        viewModelScope.launch {
            val saved = try {
                api.culinaryMeanAdjustments(culinary.home.session, store, editor.dish.id, changes).let { board ->
                    saving.copy(board = board, busy = false, error = if (board.reflects(changes)) null else R.string.culinary_unavailable)
                }
            } catch (error: AuthException) {
                saving.copy(busy = false, error = error.reason.messageResource())
            } catch (_: IOException) {
                saving.copy(busy = false, error = R.string.culinary_unavailable)
            }
            val current = mutableScreen.value as? SessionScreen.Culinary ?: return@launch
            if (current.meanEditor !== saving) return@launch
            if (saved.error != null) {
                mutableScreen.value = current.copy(meanEditor = saved)
                return@launch
            }
            mutableScreen.value = current.copy(meanEditor = null)
            if (current.history != null) retryCulinaryHistory() else refreshCulinary()
        }
    }

    /**
     * The first page of [previous]'s dish history in [requestedStore] up to [fallbackDay]; with
     * [reportFailureOnly] only the saved copy is read, and the view shows it as offline.
     */
    internal suspend fun readSelectedCulinaryHistory(
        session: Session,
        fallbackDay: String,
        requestedStore: String,
        previous: CulinaryHistoryView,
        reportFailureOnly: Boolean,
    ): CulinaryHistoryView {
        val result = culinaryHistory.read(session, fallbackDay, requestedStore, previous.dish.id, null, reportFailureOnly)
        val page = result.page
        return previous.copy(
            days = page?.days ?: previous.days,
            reachedEnd = page != null && page.next == null,
            offline = result.offline,
            message = when {
                result.denied -> R.string.access_denied
                page == null -> R.string.culinary_unavailable
                result.offline -> R.string.offline
                else -> null
            },
        )
    }

    /** Opens the shown day's dishes across all stores. */
    fun openCulinaryDishOverview() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        loadCulinaryDishOverview(culinary, CulinaryDishOverview(culinary.day))
    }

    fun retryCulinaryDishOverview() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val overview = culinary.dishOverview?.takeIf { it.error != null } ?: return
        loadCulinaryDishOverview(culinary, overview.copy(error = null))
    }

    /** Shows [pending] (a board not yet read) and reads the board of its day. */
    private fun loadCulinaryDishOverview(culinary: SessionScreen.Culinary, pending: CulinaryDishOverview) {
        val active = culinary.copy(dishOverview = pending)
        mutableScreen.value = active
        viewModelScope.launch {
            val loaded = try {
                pending.copy(board = api.culinaryDishOverview(active.home.session, pending.day))
            } catch (error: AuthException) {
                pending.copy(error = error.reason.messageResource())
            } catch (_: java.io.IOException) {
                pending.copy(error = R.string.culinary_unavailable)
            } catch (_: org.json.JSONException) {
                pending.copy(error = R.string.culinary_unavailable)
            }
            updateCulinary(active) { if (it.dishOverview !== pending) it else it.copy(dishOverview = loaded) }
        }
    }

    /** Reloads the shown overview; asked while a load runs, it runs once that load ends. */
    fun refreshCulinary() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (culinary.loading || culinary.refreshing) {
            queuedCulinaryOverviewRefresh = true
            return
        }
        val view = culinary.copy(loading = true, message = null)
        mutableScreen.value = view
        loadCulinary(view)
    }

    /** The store picker: shows the same day in [store]. */
    fun selectCulinaryStore(store: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (store == culinary.store) return
        val view = culinary.copy(store = store, snapshot = null, drafts = emptyList(), expandedDishes = emptySet(), loading = true, message = null)
        mutableScreen.value = view
        loadCulinary(view)
    }

    /** The day's photos sheet of [product]. */
    fun openCulinaryDayPhotos(product: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        mutableScreen.value = culinary.copy(dayPhotos = product)
    }

    fun closeCulinaryDayPhotos() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        mutableScreen.value = culinary.copy(dayPhotos = null)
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

    fun canManageCulinaryConfiguration(session: Session): Boolean = api.canManageCulinaryConfiguration(session)

    private fun SessionScreen.CulinaryAdministration.withSettings(settings: CulinaryControlSettings) = copy(
        settings = settings,
        input = settings.input,
        captureWindows = settings.captureWindows,
        stockPoints = CulinaryControlPoint.stockDefaults,
        showMeansToUsers = settings.showMeansToUsers,
        loading = false,
        saving = false,
        error = null,
    )

    /** Loads the culinary control settings into the administration screen. */
    fun reloadCulinaryAdministration() {
        val administration = mutableScreen.value as? SessionScreen.CulinaryAdministration ?: return
        if (administration.loading || administration.saving) return
        val loading = administration.copy(loading = true, error = null)
        mutableScreen.value = loading
        viewModelScope.launch {
            val next = try {
                loading.withSettings(api.culinaryControlSettings(loading.home.session))
            } catch (error: AuthException) {
                loading.copy(loading = false, error = if (error.reason == AuthFailure.AccessDenied) R.string.access_denied else R.string.culinary_admin_load_failed)
            } catch (_: org.json.JSONException) {
                loading.copy(loading = false, error = R.string.culinary_admin_load_failed)
            }
            if (mutableScreen.value === loading) mutableScreen.value = next
        }
    }

    private fun changeCulinaryAdministration(change: (SessionScreen.CulinaryAdministration) -> SessionScreen.CulinaryAdministration) {
        val administration = mutableScreen.value as? SessionScreen.CulinaryAdministration ?: return
        if (administration.settings == null || administration.saving || administration.loading) return
        mutableScreen.value = change(administration)
    }

    fun changeCulinaryControl(field: CulinaryControlField, value: String) =
        changeCulinaryAdministration { it.copy(input = it.input + (field to value)) }

    fun changeCulinaryMeanVisibility(visible: Boolean) =
        changeCulinaryAdministration { it.copy(showMeansToUsers = visible) }

    /** Two control points take stock; picking a point adds or removes it. */
    internal fun toggleCulinaryStockPoint(point: CulinaryControlPoint) =
        changeCulinaryAdministration { it.copy(stockPoints = if (point in it.stockPoints) it.stockPoints - point else it.stockPoints + point) }

    /**
     * Saves the edited settings over the version they were loaded at, with only the sections this
     * role may edit; settings that do not make a valid schedule are not sent.
     */
    fun saveCulinaryAdministration() {
        val administration = mutableScreen.value as? SessionScreen.CulinaryAdministration ?: return
        val settings = administration.settings ?: return
        if (administration.saving || administration.loading) return
        val session = administration.home.session
        val config = culinaryControlConfig(
            administration.input,
            administration.showMeansToUsers,
            customSchedule = settings.customSchedule,
            stockPoints = administration.stockPoints,
            captureWindows = administration.captureWindows,
        ) ?: return
        val body = org.json.JSONObject().put("version", settings.version)
            .put("config", session.culinaryAccess.value.writableControlConfig(config))
        val saving = administration.copy(saving = true, error = null)
        mutableScreen.value = saving
        viewModelScope.launch {
            val next = try {
                saving.withSettings(api.culinaryControlSettings(session, body)).copy(saved = true)
            } catch (error: AuthException) {
                saving.copy(saving = false, error = when (error.reason) {
                    AuthFailure.Conflict -> R.string.culinary_admin_conflict
                    else -> error.reason.messageResource()
                })
            } catch (_: org.json.JSONException) {
                saving.copy(saving = false, error = R.string.invalid_response)
            }
            if (mutableScreen.value === saving) mutableScreen.value = next
        }
    }

    /** The roles' culinary rights, for the administration's access panel. */
    internal suspend fun readCulinaryRoleAccess(session: Session): List<CulinaryRoleAccess> = api.culinaryRoleAccess(session)

    internal suspend fun writeCulinaryRoleAccess(session: Session, role: CulinaryRoleAccess, changes: Map<RolePermission, Boolean>) =
        api.writeCulinaryRoleAccess(session, role, changes)

    /** Opens the dishes under culinary control over the screen it was opened from, and loads them. */
    fun openCulinaryAssortment() {
        val current = mutableScreen.value
        val home = (current as? SessionScreen.Culinary)?.home ?: (current as? SessionScreen.CulinaryAdministration)?.home ?: return
        loadCulinaryAssortment(SessionScreen.CulinaryAssortment(home, parent = current, working = true))
    }

    fun refreshCulinaryAssortment() {
        val assortment = mutableScreen.value as? SessionScreen.CulinaryAssortment ?: return
        if (assortment.working) return
        loadCulinaryAssortment(assortment.copy(working = true, error = null))
    }

    /** Reads the board (or writes [payload] and takes the board the server returns). */
    private fun loadCulinaryAssortment(working: SessionScreen.CulinaryAssortment, payload: org.json.JSONObject? = null) {
        mutableScreen.value = working
        viewModelScope.launch {
            val next = try {
                val board = api.culinaryAssortment(working.home.session, payload)
                working.copy(board = board, selection = board.selected, working = false)
            } catch (error: AuthException) {
                working.copy(working = false, error = when (error.reason) {
                    AuthFailure.Conflict -> R.string.culinary_assortment_conflict
                    else -> error.reason.messageResource()
                })
            }
            if (mutableScreen.value === working) mutableScreen.value = next
        }
    }

    fun toggleCulinaryAssortmentDish(id: String) {
        val assortment = mutableScreen.value as? SessionScreen.CulinaryAssortment ?: return
        if (assortment.working) return
        mutableScreen.value = assortment.copy(selection = if (id in assortment.selection) assortment.selection - id else assortment.selection + id)
    }

    /** Saves the selection over the board's version; a selection the board does not allow is not sent. */
    fun saveCulinaryAssortment() {
        val assortment = mutableScreen.value as? SessionScreen.CulinaryAssortment ?: return
        val board = assortment.board ?: return
        if (assortment.working) return
        val payload = culinaryAssortmentPayload(board, assortment.selection) ?: return
        loadCulinaryAssortment(assortment.copy(working = true, error = null), payload)
    }

    fun closeCulinaryAssortment() {
        val assortment = mutableScreen.value as? SessionScreen.CulinaryAssortment ?: return
        mutableScreen.value = assortment.parent ?: assortment.home
    }

    fun closeCulinaryAdministration() {
        val administration = mutableScreen.value as? SessionScreen.CulinaryAdministration ?: return
        mutableScreen.value = administration.home
    }

    fun dismissCulinaryAdministrationSaved() {
        val administration = mutableScreen.value as? SessionScreen.CulinaryAdministration ?: return
        mutableScreen.value = administration.copy(saved = false)
    }

    internal val culinaryPreorders by lazy { CulinaryPreorderRepository(database, api, endpoint) }
    internal val culinaryPreorderDrafts by lazy { CulinaryPreorderDraftRepository(database, endpoint, api, culinaryPreorders) }

    internal val culinaryPreorderReplayRequests = Channel<Unit>(Channel.CONFLATED)

    /** The day's preorders over the overview: the server's board (the saved one offline) and the queued changes. */
    fun openCulinaryPreorders() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        loadCulinaryPreorders(culinary, CulinaryPreorderView(culinary.day, offline = culinary.offline), false)
    }

    fun refreshCulinaryPreorders() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val view = culinary.preorders?.takeUnless { it.loading } ?: return
        loadCulinaryPreorders(culinary, view, true)
    }

    /** The preorders of another [day]. */
    fun setCulinaryPreorderDay(day: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val view = culinary.preorders ?: return
        if (day == view.day) return
        loadCulinaryPreorders(culinary, CulinaryPreorderView(day, offline = view.offline), false)
    }

    private fun loadCulinaryPreorders(culinary: SessionScreen.Culinary, view: CulinaryPreorderView, force: Boolean) {
        val request = Any()
        val asking = view.copy(loadRequest = request)
        val active = culinary.copy(preorders = asking)
        mutableScreen.value = active
        viewModelScope.launch {
            val session = active.home.session
            val loaded = try {
                val result = culinaryPreorders.read(session, view.day, !force && view.offline)
                val (board, drafts) = loadCulinaryPreorderBoard(session, asking, result)
                asking.copy(
                    board = result.board ?: board,
                    offline = result.offline,
                    drafts = drafts,
                    loadRequest = null,
                    message = when {
                        result.denied -> R.string.access_denied
                        result.board == null && board == null -> R.string.culinary_unavailable
                        result.offline -> R.string.offline
                        else -> null
                    },
                )
            } catch (_: SQLiteException) {
                asking.copy(loadRequest = null, message = R.string.storage_error)
            }
            updateCulinary(active) { current ->
                if (current.preorders?.loadRequest !== request) current else current.copy(preorders = loaded)
            }
        }
    }

    /** The shown preorders' queued changes of [day], read again after the queue changed. */
    internal suspend fun refreshQueuedCulinaryPreorders(session: Session, day: String) {
        val drafts = try {
            culinaryPreorderDrafts.drafts(session, day)
        } catch (_: SQLiteException) {
            return
        }
        val shown = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (culinaryScope(endpoint, shown.home.session) != culinaryScope(endpoint, session)) return
        updateCulinary(shown) { current ->
            val view = current.preorders?.takeIf { it.day == day } ?: return@updateCulinary current
            current.copy(preorders = view.copy(drafts = drafts))
        }
    }

    /** Sends the account's queued preorder changes; the shown day is then read again. */
    internal suspend fun replayCulinaryPreorders(session: Session) {
        val results = culinaryPreorderDrafts.retryQueue(session)
        val shown = (mutableScreen.value as? SessionScreen.Culinary)?.preorders ?: return
        refreshQueuedCulinaryPreorders(session, shown.day)
        results[shown.day]?.board?.let { board ->
            val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
            updateCulinary(culinary) { current ->
                val view = current.preorders?.takeIf { it.day == shown.day && !it.loading } ?: return@updateCulinary current
                current.copy(preorders = view.copy(board = board))
            }
        }
    }

    /** Opens the preorder form: a new preorder for the first day open to them, or the row [id] to change. */
    fun openCulinaryPreorderEditor(id: String? = null, version: Int? = null) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val view = culinary.preorders ?: return
        val board = view.board ?: return
        val base = id?.let { board.rows.firstOrNull { row -> row.id == id && (version == null || row.version == version) } ?: return }
        val day = base?.let { culinaryDay(Date(it.dueMillis)) } ?: firstCulinaryPreorderDay()
        val time = base?.let { preorderDateFormat("HH:mm").format(Date(it.dueMillis)) } ?: allowedCulinaryDeliveryTimes(day).firstOrNull().orEmpty()
        val initial = CulinaryPreorderInput(
            base?.storeCode ?: culinary.store ?: board.stores.keys.firstOrNull().orEmpty(),
            base?.productId.orEmpty(), day, time, base?.weight?.stripTrailingZeros()?.toPlainString().orEmpty(), base?.note.orEmpty(),
        )
        mutableScreen.value = culinary.copy(preorders = view.copy(editor = CulinaryPreorderEditor(base, initial, day, board.takeIf { day == view.day })))
        if (day != view.day) selectCulinaryPreorderDeliveryDay(day)
    }

    /** The form's delivery [day]: its board (stores and dishes) is read for the form. */
    fun selectCulinaryPreorderDeliveryDay(day: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val view = culinary.preorders ?: return
        val editor = view.editor?.takeUnless { it.saving } ?: return
        val own = view.board?.takeIf { day == view.day }
        val asking = editor.copy(deliveryDay = day, deliveryBoard = own, loadingDeliveryBoard = own == null, deliveryMessage = null)
        val active = culinary.copy(preorders = view.copy(editor = asking))
        mutableScreen.value = active
        if (own != null) return
        viewModelScope.launch {
            val board = try {
                culinaryPreorders.read(active.home.session, day, view.offline).board
            } catch (_: SQLiteException) {
                null
            }
            updateCulinary(active) { current ->
                val shown = current.preorders ?: return@updateCulinary current
                if (shown.editor?.deliveryDay != day || !shown.editor.loadingDeliveryBoard) return@updateCulinary current
                val loaded = shown.editor.copy(deliveryBoard = board, loadingDeliveryBoard = false, deliveryMessage = if (board == null) R.string.culinary_preorders_unavailable else null)
                current.copy(preorders = shown.copy(editor = loaded))
            }
        }
    }

    fun closeCulinaryPreorderEditor() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val view = culinary.preorders ?: return
        if (view.editor?.saving == true) return
        mutableScreen.value = culinary.copy(preorders = view.copy(editor = null))
    }

    /** Saves the form's [input]: queued as a draft, then sent where the code allows. */
    internal fun saveCulinaryPreorder(input: CulinaryPreorderInput) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val view = culinary.preorders ?: return
        val editor = view.editor?.takeUnless { it.saving } ?: return
        val board = view.board ?: return
        val saving = editor.copy(saving = true, message = null)
        val shown = view.copy(editor = saving)
        val active = culinary.copy(preorders = shown)
        mutableScreen.value = active
        viewModelScope.launch {
            updateCulinaryPreorder(
                active,
                { session, form, opened, source -> saveCulinaryPreorder(session, form, opened, source, input) },
                view,
                editor,
                board,
                R.string.culinary_preorder_order_changed,
                saving,
            )
        }
    }

    /** A preorder card's cancel or a conflicting draft's discard. */
    internal fun applyCulinaryPreorderCardAction(action: CulinaryPreorderCardAction) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val view = culinary.preorders?.takeIf { it.cardAction == null } ?: return
        val board = view.board ?: return
        val active = culinary.copy(preorders = view.copy(cardAction = action))
        mutableScreen.value = active
        viewModelScope.launch {
            runCulinaryPreorderCardAction(active, action, board, view)
            updateCulinary(active) { current ->
                val shown = current.preorders?.takeIf { it.cardAction === action } ?: return@updateCulinary current
                current.copy(preorders = shown.copy(cardAction = null))
            }
        }
    }

    private suspend fun SessionViewModel.updateCulinaryPreorder(
        active: SessionScreen.Culinary,
        change: suspend (Session, CulinaryPreorderView, CulinaryPreorderEditor, CulinaryPreorderBoard) -> Boolean,
        view: CulinaryPreorderView,
        editor: CulinaryPreorderEditor,
        board: CulinaryPreorderBoard,
        validationError: Int,
        saving: CulinaryPreorderEditor,
    ) {
        val session = active.home.session
        val updated = try {
            if (change(session, view, editor, board)) {
                view.copy(
                    drafts = culinaryPreorderDrafts.drafts(session, view.day),
                    editor = null,
                )
            } else {
                view.copy(editor = editor.copy(message = validationError))
            }
        } catch (_: SQLiteException) {
            view.copy(editor = editor.copy(message = R.string.storage_error))
        }
        updateCulinary(active) {
            // Identity check: apply only if the editor being saved is still the current one; a newer
            // edit wins.
            if (it.preorders?.editor !== saving) return@updateCulinary it
            // A finished shared recording closes the preorder view entirely.
            val finishedSharedRecording = updated.composeProduct != null && updated.editor == null
            it.copy(preorders = if (finishedSharedRecording) null else updated)
        }
        // Replay and refresh run only on a successful save, when the editor closed.
        if (updated.editor == null) {
            if (api.canSubmitCulinaryPreorders(session)) {
                culinaryPreorderReplayRequests.trySend(Unit)
            }
            refreshQueuedCulinaryPreorders(session, view.day)
        }
    }

    private suspend fun SessionViewModel.saveCulinaryPreorder(
        session: Session,
        view: CulinaryPreorderView,
        editor: CulinaryPreorderEditor,
        board: CulinaryPreorderBoard,
        input: CulinaryPreorderInput,
    ): Boolean {
        // Input for a day other than the editor's delivery day is rejected without saving.
        if (editor.deliveryDay != input.day) return false
        return culinaryPreorderDrafts.save(
            session = session,
            sourceDay = view.day,
            board = board,
            base = editor.base,
            input = input,
        )
    }

    private suspend fun SessionViewModel.runCulinaryPreorderCardAction(
        active: SessionScreen.Culinary,
        action: CulinaryPreorderCardAction,
        board: CulinaryPreorderBoard,
        view: CulinaryPreorderView
    ) {
        val session = active.home.session
        val repository = culinaryPreorderDrafts
        var message: Int? = null
        val changed = try {
            when (action) {
                is CulinaryPreorderCardAction.Cancel -> {
                    // Cancel only a row whose version still matches the card; a newer version makes
                    // this false and shows the "order changed" message.
                    val preorder = board.rows.firstOrNull {
                        it.id == action.id && it.version == action.version
                    }
                    if (preorder != null) {
                        repository.cancel(session, view.day, preorder)
                    } else {
                        false
                    }
                }

                is CulinaryPreorderCardAction.Discard -> {
                    repository.discardConflict(session, action.id, action.operation)
                }
            }
        } catch (_: SQLiteException) {
            // Leaving changed null keeps the storage error from being replaced below.
            message = R.string.storage_error
            null
        }
        if (changed != null) {
            message = if (changed) null else R.string.culinary_preorder_order_changed
        }
        // Drafts are reloaded even after a failed action; null keeps the drafts already on screen.
        val saved = try {
            repository.drafts(session, view.day)
        } catch (_: SQLiteException) {
            null
        }
        updateCulinary(active) { current ->
            val preorders = current.preorders
            // Only the card action that started this run may apply its result.
            if (preorders?.cardAction !== action) {
                return@updateCulinary current
            }
            current.copy(
                preorders = preorders.copy(
                    message = message ?: preorders.message,
                    drafts = saved ?: preorders.drafts
                )
            )
        }
        // Replay is requested only after a cancel that succeeded, and only when the session can
        // submit.
        if (message == null && action is CulinaryPreorderCardAction.Cancel &&
            api.canSubmitCulinaryPreorders(session)
        ) {
            culinaryPreorderReplayRequests.trySend(Unit)
        }
        refreshQueuedCulinaryPreorders(session, view.day)
    }

    /** Marks the editor's control point as not delivered ([marked]) or delivered again, where the code allows it. */
    fun markCulinaryNoDelivery(marked: Boolean) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val editor = culinary.editor?.takeUnless { it.saving } ?: return
        val snapshot = culinary.snapshot ?: return
        val store = culinary.store ?: return
        val active = culinary.copy(editor = editor.copy(saving = true, message = null))
        mutableScreen.value = active
        viewModelScope.launch {
            val error = try {
                this@SessionViewModel.culinary.markNoDelivery(active.home.session, active.day, store, editor.dish.id, editor.control.slot, marked, snapshot.noDeliverySupported)
                    ?.let { report -> updateCulinary(active) { it.copy(snapshot = report.withLiveMeans(it.snapshot)) } }
                null
            } catch (failure: AuthException) {
                failure.reason.messageResource()
            } catch (_: IOException) {
                R.string.culinary_unavailable
            }
            updateCulinary(active) { it.copy(editor = if (error == null) null else editor.copy(message = error)) }
        }
    }

    /** Steps the dishes across stores by [offset] days and reads that day's board. */
    fun stepCulinaryDishOverview(offset: Int) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val overview = culinary.dishOverview ?: return
        val day = shiftedCulinaryDay(overview.day, offset) ?: return
        loadCulinaryDishOverview(culinary, CulinaryDishOverview(day))
    }

    /** Shows or hides the earlier days of [scope]'s dish in its store; [retry] reads a failed one again. */
    fun toggleCulinaryDishStore(scope: CulinaryDishScope, retry: Boolean = false) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val overview = culinary.dishOverview ?: return
        if (overview.histories[scope] != null && !retry) {
            mutableScreen.value = culinary.copy(dishOverview = overview.copy(histories = overview.histories - scope))
            return
        }
        val pending = CulinaryDishStoreHistory()
        val active = culinary.copy(dishOverview = overview.copy(histories = overview.histories + (scope to pending)))
        mutableScreen.value = active
        viewModelScope.launch {
            val result = culinaryHistory.read(active.home.session, overview.day, scope.store, scope.product, null, false)
            val page = result.page
            val loaded = when {
                result.denied -> CulinaryDishStoreHistory(error = R.string.access_denied)
                page == null -> CulinaryDishStoreHistory(error = R.string.culinary_unavailable)
                else -> CulinaryDishStoreHistory(page.days.filter { it.date < overview.day })
            }
            updateCulinary(active) { current ->
                val shown = current.dishOverview
                if (shown == null || shown.histories[scope] !== pending) current
                else current.copy(dishOverview = shown.copy(histories = shown.histories + (scope to loaded)))
            }
        }
    }

    /** A checkpoint photo of the dishes across stores: the gallery of [scope]'s dish in its store from [day]. */
    fun openCulinaryDishGallery(scope: CulinaryDishScope, day: String, slot: CulinarySlot) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val board = culinary.dishOverview?.board ?: return
        val dish = board.dishes.firstOrNull { it.id == scope.product } ?: return
        showCulinaryGallery(culinary, CulinaryGalleryRoute(dish, scope.store, day, day, slot, null), board.times)
    }

    /** A shipment of the dishes across stores, in the shipment editor. */
    fun openCulinaryDishShipment(scope: CulinaryDishScope, slot: CulinarySlot, day: String) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val board = culinary.dishOverview?.board ?: return
        val badge = (board.shipmentBadges[scope] ?: board.rows[scope]?.shipmentBadges)?.get(slot) ?: return
        mutableScreen.value = culinary.copy(
            shipmentEditor = CulinaryShipmentEditor(scope.product, slot, badge, badge.editable, store = scope.store, day = day),
        )
    }

    /** A dish's checkpoint photo in the day overview: the gallery of the dish in the shown store from [day]. */
    fun openCulinaryGallery(product: String, day: String, slot: CulinarySlot) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val store = culinary.store ?: return
        val snapshot = culinary.snapshot ?: return
        val dish = snapshot.dishes.firstOrNull { it.id == product } ?: return
        showCulinaryGallery(culinary, CulinaryGalleryRoute(dish, store, day, day, slot, null), snapshot.times)
    }

    private fun showCulinaryGallery(culinary: SessionScreen.Culinary, route: CulinaryGalleryRoute, times: Map<CulinarySlot, String>) {
        mutableScreen.value = culinary.copy(gallery = CulinaryGalleryView(route, emptyMap(), times, offline = culinary.offline))
        loadCulinaryGalleryDay(route.initialDay)
    }

    /** Reads the gallery dish's history page of [day] once (again after a failure when [retry]). */
    fun loadCulinaryGalleryDay(day: String, retry: Boolean = false) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val gallery = culinary.gallery ?: return
        if (day in gallery.requested && !(retry && day in gallery.failed)) return
        val asking = gallery.copy(requested = gallery.requested + day, failed = gallery.failed - day)
        val active = culinary.copy(gallery = asking)
        mutableScreen.value = active
        viewModelScope.launch {
            val route = asking.route
            val result = culinaryHistory.read(active.home.session, day, route.store, route.dish.id, null, false)
            updateCulinary(active) { current ->
                val shown = current.gallery?.takeIf { it.route === route } ?: return@updateCulinary current
                val page = result.page
                current.copy(gallery = when {
                    result.denied -> shown.copy(denied = true)
                    page == null -> shown.copy(failed = shown.failed + day)
                    else -> shown.withPage(day, page, result.offline)
                })
            }
        }
    }

    /** The gallery's answer to a refused read: asks for its days again. */
    fun requestGalleryAccess() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val gallery = culinary.gallery ?: return
        mutableScreen.value = culinary.copy(gallery = gallery.copy(denied = false, requested = emptySet(), failed = emptySet()))
        loadCulinaryGalleryDay(gallery.route.initialDay)
    }

    /** The photo file of the gallery's [day] and [slot]: the thumbnail's for the film strip, else the original's. */
    internal suspend fun culinaryGalleryImage(day: String, slot: CulinarySlot, thumbnail: Boolean): File? {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return null
        val gallery = culinary.gallery ?: return null
        val checkpoint = gallery.days[day]?.checkpoints?.get(slot) ?: return null
        checkpoint.localFile?.let { return it }
        return culinaryPhotoPreview(culinary.home.session, null, checkpoint.photo, checkpoint.thumbnail?.takeIf { thumbnail }, gallery.offline)
    }

    /** A gallery day's shipment, in the shipment editor. */
    fun openCulinaryGalleryShipment(day: String, slot: CulinarySlot) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val gallery = culinary.gallery ?: return
        val badge = gallery.days[day]?.shipmentBadges?.get(slot) ?: return
        mutableScreen.value = culinary.copy(
            shipmentEditor = CulinaryShipmentEditor(gallery.route.dish.id, slot, badge, badge.editable, store = gallery.route.store, day = day),
        )
    }

    /** Closes the photo viewer, else the gallery. */
    fun closeCulinaryPhoto() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        mutableScreen.value = when {
            culinary.photo != null -> culinary.copy(photo = null)
            culinary.gallery != null -> culinary.copy(gallery = null)
            else -> return
        }
    }

    /** A shipment badge of the day overview, in the shipment editor. */
    fun openCulinaryShipment(product: String, slot: CulinarySlot) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val snapshot = culinary.snapshot ?: return
        val dish = snapshot.dishes.firstOrNull { it.id == product } ?: return
        val badge = dish.shipmentBadges[slot] ?: return
        mutableScreen.value = culinary.copy(shipmentEditor = CulinaryShipmentEditor(product, slot, badge, badge.editable, store = culinary.store, day = culinary.day))
    }

    /** Whether the day overview may change [slot]'s shipment: an editable badge on an editable day. */
    internal fun canChangeCulinaryShipment(screen: SessionScreen.Culinary, slot: CulinarySlot, badge: CulinaryShipmentBadgeData): Boolean =
        badge.editable && screen.snapshot?.canEdit == true

    private var followedCulinaryDay: String? = null

    /** Moves the overview to the new culinary day when the day it showed as today has passed and nothing is open over it. */
    fun followCulinaryDay() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val today = culinaryDay()
        val followed = followedCulinaryDay
        followedCulinaryDay = today
        if (followed == null || followed == today || culinary.day != followed) return
        if (culinary.refreshing || culinary.editor != null || culinary.conflict != null || culinary.photo != null) return
        setCulinaryDay(today)
    }

    /**
     * Opens the checkpoint editor of [product]'s [slot] on the shown day, over its draft or the
     * server's check; a draft in conflict opens the conflict instead.
     */
    fun openCulinaryEditor(product: String, slot: CulinarySlot) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val snapshot = culinary.snapshot?.takeIf { it.canEdit } ?: return
        val dish = snapshot.dishes.firstOrNull { it.id == product } ?: return
        val control = snapshot.controls(Date()).firstOrNull { it.slot == slot } ?: return
        val draft = culinary.drafts.firstOrNull { it.product == product && it.slot == slot.wire }
        if (draft?.state == CulinaryDraftStatus.Conflict) {
            mutableScreen.value = culinary.copy(conflict = CulinaryConflict(draft))
            return
        }
        val record = snapshot.checks.lastOrNull { it.product == product && it.slot == slot }
        mutableScreen.value = culinary.copy(editor = CulinaryEditor(dish, control, record, draft))
    }

    fun closeCulinaryEditor() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (culinary.editor?.saving == true) return
        mutableScreen.value = culinary.copy(editor = null)
    }

    /** A photo the camera took for the editor: prepared into the account's checkpoint photos, then the editor's. */
    fun takeCulinaryPhoto(source: File) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (culinary.editor?.saving != false) return
        val at = Date()
        viewModelScope.launch {
            val id = try {
                culinaryPhotoFiles.prepare(culinary.home.session, source, at)
            } catch (_: IOException) {
                null
            }
            if (id == null) {
                updateCulinary(culinary) { it.copy(editor = it.editor?.copy(message = R.string.culinary_photo_error)) }
            } else {
                captureCulinaryPhoto(CulinaryCapturedPhoto(id, at.time))
            }
        }
    }

    /** The file of the checkpoint photo [id] that the shown culinary editor took. */
    internal fun culinaryCaptureFile(id: String): File? {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return null
        return culinaryPhotoFiles.file(culinary.home.session, id)?.takeIf(File::isFile)
    }

    /** The editor's photo: [capture] replaces the one taken before. */
    internal fun captureCulinaryPhoto(capture: CulinaryCapturedPhoto) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val editor = culinary.editor?.takeUnless { it.saving } ?: return
        mutableScreen.value = culinary.copy(editor = editor.copy(capture = capture, message = null))
    }

    /**
     * Saves the editor's checkpoint as a draft ([stock] as typed; [reset] clears the slot;
     * [confirmedStock] once the user confirmed an unusual stock), which the queue then sends.
     */
    fun saveCulinaryCheckpoint(stock: String, reset: Boolean = false, confirmedStock: Boolean = false) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val editor = culinary.editor?.takeUnless { it.saving } ?: return
        val snapshot = culinary.snapshot ?: return
        val store = culinary.store ?: return
        val value = if (reset) java.math.BigDecimal.ZERO else parseCulinaryStock(stock)
        if (value == null) {
            mutableScreen.value = culinary.copy(editor = editor.copy(message = R.string.culinary_editor_save_error))
            return
        }
        val active = culinary.copy(editor = editor.copy(saving = true, message = null))
        mutableScreen.value = active
        viewModelScope.launch {
            performCulinaryDraftUpdate(
                { saveCulinaryEditor(active, snapshot, store, editor, value, reset, editor.capture, confirmedStock) },
                active,
                store,
                editor,
            )
        }
    }

    /** Removes the editor's draft (and its photos): the slot shows the server's check again. */
    fun discardCulinaryEditorDraft() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val editor = culinary.editor?.takeUnless { it.saving } ?: return
        val draft = editor.draft ?: return
        val store = culinary.store ?: return
        val active = culinary.copy(editor = editor.copy(saving = true))
        mutableScreen.value = active
        viewModelScope.launch {
            performCulinaryDraftUpdate({ discardCulinaryDraft(active, this@SessionViewModel, draft, editor) }, active, store, editor)
        }
    }

    fun closeCulinaryConflict() {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (culinary.conflict?.resolving == true) return
        mutableScreen.value = culinary.copy(conflict = null)
    }

    /** Settles the conflict: the server's check stays ([CulinaryConflictChoice.AcceptServer]) or the draft is sent over it. */
    fun resolveCulinaryConflict(choice: CulinaryConflictChoice) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val conflict = culinary.conflict?.takeUnless { it.resolving } ?: return
        val store = culinary.store ?: return
        val active = culinary.copy(conflict = conflict.copy(resolving = true))
        mutableScreen.value = active
        viewModelScope.launch {
            val session = active.home.session
            val resolved = try {
                culinaryDrafts.resolveConflict(session, conflict.draft, choice)
            } catch (_: SQLiteException) {
                false
            }
            val drafts = culinaryDrafts.list(session, active.day, store)
            val queue = culinaryDrafts.queue(session)
            val report = this@SessionViewModel.culinary.report(session, active.day, store)
            updateCulinary(active) {
                it.copy(
                    snapshot = report?.withLiveMeans(it.snapshot) ?: it.snapshot,
                    drafts = drafts,
                    queue = queue,
                    conflict = null,
                    message = if (resolved) null else R.string.culinary_draft_conflict,
                )
            }
        }
    }

    /** Sends the account's ready checkpoint drafts; the overview shown then reads its drafts, queue and day again. */
    internal suspend fun replayCulinaryDrafts(session: Session) {
        val result = culinaryDrafts.retryQueue(session) {} ?: return
        val shown = mutableScreen.value as? SessionScreen.Culinary ?: return
        val store = shown.store ?: return
        if (culinaryScope(endpoint, shown.home.session) != culinaryScope(endpoint, session)) return
        val drafts = culinaryDrafts.list(session, shown.day, store)
        val queue = culinaryDrafts.queue(session)
        val report = if (shown.day to store in result.refreshed) culinary.report(session, shown.day, store) else null
        updateCulinary(shown) {
            it.copy(snapshot = report?.withLiveMeans(it.snapshot) ?: it.snapshot, drafts = drafts, queue = queue)
        }
    }

    /**
     * Returns true only when the draft saves. The current capture's photo is never deleted, and each
     * old id is deleted at most once.
     */
    private suspend fun SessionViewModel.saveCulinaryEditor(
        active: SessionScreen.Culinary,
        snapshot: CulinarySnapshot,
        storeCode: String,
        editor: CulinaryEditor,
        stock: BigDecimal,
        reset: Boolean,
        capture: CulinaryCapturedPhoto?,
        confirmedStock: Boolean,
    ): Boolean {
        val session = active.home.session
        val draft = culinaryDrafts.save(
            session = session,
            snapshot = snapshot,
            store = storeCode,
            product = editor.dish.id,
            slot = editor.control.slot,
            stock = stock,
            reset = reset,
            localPhoto = capture?.id,
            captureAt = capture?.capturedAt,
            record = editor.record,
            editing = editor.draft,
            confirmedStock = confirmedStock,
            now = Date(),
        )
        // A failed save returns before cleanup, so earlier photos are kept.
        if (!draft) return false
        // Remove earlier local photos that the saved draft no longer uses.
        listOfNotNull(editor.draft?.localPhoto, editor.capture?.id)
            .distinct()
            .filter { id -> id != capture?.id }
            .forEach { id -> culinaryDrafts.deleteUnusedPhoto(session, id) }
        return true
    }

    private suspend fun discardCulinaryDraft(
        active: SessionScreen.Culinary,
        model: SessionViewModel,
        draft: CulinaryDraft,
        editor: CulinaryEditor
    ): Boolean {
        val session = active.home.session
        val deleted = model.culinaryDrafts.discard(session, draft)
        // Photos are removed only after a successful discard; distinct() stops a shared photo being
        // deleted twice.
        if (deleted) {
            listOfNotNull(draft.localPhoto, editor.capture?.id)
                .distinct()
                .forEach { photo ->
                    model.culinaryDrafts.deleteUnusedPhoto(session, photo)
                }
        }
        return deleted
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

    internal val kitchenWeights by lazy { KitchenWeightRepository(api, kitchenPlans) }

    /**
     * Opens the weight editor of [product] in the shown period: its pending proposal if it has
     * one; writable only for a plan that lets this account manage weights where the code allows it.
     */
    fun openKitchenWeight(product: String) {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        val plan = kitchen.plan ?: return
        val dish = plan.slots[kitchen.period]?.dishes?.firstOrNull { it.id == product } ?: return
        val mutable = plan.canManageWeight && api.canSubmitKitchenWeight(kitchen.home.session)
        mutableScreen.value = kitchen.copy(weightEditor = KitchenWeightEditor(java.util.UUID.randomUUID().toString(), dish, dish.change, mutable))
    }

    /**
     * Proposes the typed weight, or approves or rejects the pending proposal. A retry of the same
     * proposal keeps its id, so a write the server already stored is not made twice.
     */
    fun submitKitchenWeight(action: KitchenWeightAction, value: String) {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        val editor = kitchen.weightEditor?.takeIf { it.mutable && !it.sending } ?: return
        val change = editor.change
        val proposed = change?.proposed ?: kitchenProposedWeight(value)
        if (proposed == null) {
            mutableScreen.value = kitchen.copy(weightEditor = editor.copy(error = R.string.kitchen_weight_failed))
            return
        }
        val attempt = KitchenWeightRequest(change?.id ?: editor.id, kitchen.day, kitchen.period, editor.dish.id, action, change?.previous ?: editor.dish.weightBase, proposed)
        val previous = editor.attempted
        val request = when {
            change != null || previous == null -> attempt
            attempt.matchesAttempt(previous) -> attempt.copy(id = previous.id)
            else -> attempt.copy(id = java.util.UUID.randomUUID().toString())
        }
        val sending = editor.copy(sending = true, error = null, attempted = request)
        mutableScreen.value = kitchen.copy(weightEditor = sending)
        viewModelScope.launch {
            val receipt = kitchenWeights.submit(kitchen.home.session, request)
            val shown = mutableScreen.value as? SessionScreen.Kitchen ?: return@launch
            if (shown.weightEditor !== sending) return@launch
            mutableScreen.value = shown.copy(
                plan = receipt.plan?.plan ?: shown.plan,
                weightEditor = if (receipt.error == null) null else sending.copy(sending = false, error = receipt.error),
            )
        }
    }

    /** Opens the shown day's weight changes. */
    fun openKitchenWeightHistory() {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        val pending = KitchenWeightHistory()
        mutableScreen.value = kitchen.copy(weightHistory = pending)
        viewModelScope.launch {
            val loaded = try {
                KitchenWeightHistory(rows = kitchenWeights.history(kitchen.home.session, kitchen.day))
            } catch (_: AuthException) {
                KitchenWeightHistory(error = R.string.kitchen_unavailable)
            } catch (_: java.io.IOException) {
                KitchenWeightHistory(error = R.string.kitchen_unavailable)
            } catch (_: org.json.JSONException) {
                KitchenWeightHistory(error = R.string.kitchen_unavailable)
            }
            val shown = mutableScreen.value as? SessionScreen.Kitchen ?: return@launch
            if (shown.weightHistory === pending) mutableScreen.value = shown.copy(weightHistory = loaded)
        }
    }

    /** The period switch: shows the plan's [period]. */
    fun setKitchenPeriod(period: KitchenPeriod) {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        mutableScreen.value = kitchen.copy(period = period)
    }

    /** One read of the kitchen badge; a reply that is not JSON fails like an unreachable server. */
    internal suspend fun <T> readKitchenHome(read: suspend () -> T): T = try {
        read()
    } catch (error: org.json.JSONException) {
        throw java.io.IOException(error)
    }

    /** Opens the order history of [product] in the shown period, titled with the dish's name. */
    fun openKitchenOrderHistory(product: String) {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        val dish = kitchen.plan?.slots?.get(kitchen.period)?.dishes?.firstOrNull { it.id == product }
        val pending = KitchenOrderHistory(dish?.name ?: product)
        val opened = kitchen.copy(orderHistory = pending)
        mutableScreen.value = opened
        viewModelScope.launch { loadKitchenOrderHistory(pending, opened, product) }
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

    // --- Stores (catalog, no sales, storefronts) ---
    /** Storefront directory, reports and local versions; the Flutter app's saved directory stands in. */
    internal val storefronts = StorefrontRepository(database, api, endpoint, FlutterStorefrontReports(app.filesDir, endpoint, savedSession = storefrontSessionReader(flutterSession)))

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

    // --- Culinary gallery and photo viewer ---
    /** A gallery photo staged for saving or sharing. */
    internal suspend fun prepareCulinaryGalleryShare(route: CulinaryGalleryRoute, file: File): ArchiveOutput? =
        archiveOutputs.photo(file)

    /** The product of a barcode read from a gallery photo, in the saved catalog. */
    internal suspend fun lookupCulinaryPhotoProduct(route: CulinaryGalleryRoute, code: String): CatalogProduct? =
        culinaryPhotoProduct(code)

    internal fun canSearchCulinaryPhoto(route: CulinaryGalleryRoute): Boolean = culinaryPhotoSearchable()

    /** The shown viewer's photo staged for saving or sharing. */
    internal suspend fun prepareCulinaryDayPhotoShare(id: UUID, file: File): ArchiveOutput? =
        archiveOutputs.photo(file)

    internal suspend fun lookupCulinaryDayPhotoProduct(id: UUID, code: String): CatalogProduct? =
        culinaryPhotoProduct(code)

    internal fun canSearchCulinaryDayPhoto(id: UUID): Boolean = culinaryPhotoSearchable()

    /** Keeps the viewer's marked-up photo while it shows photo [id]; the edit it replaces is deleted. */
    fun retainCulinaryPhotoEdit(id: UUID, edit: CulinaryMarkedPhoto) {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return
        val photo = culinary.photo?.takeIf { it.id == id } ?: return
        mutableScreen.value = culinary.copy(photo = photo.copy(edit = edit))
        photo.edit?.takeIf { it.file != edit.file }?.let { viewModelScope.launch { retainCulinaryPhotoEdit(it) } }
    }

    /** A viewer's photo goes to a note draft only: tasks and chats take no photo from here. */
    internal fun canRouteCulinaryPhoto(id: UUID, destination: PhotoDestination): Boolean {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return false
        return destination == PhotoDestination.Notes && notesAvailable(culinary.home.session)
    }

    /** Opens a note draft holding a copy of [file] over the culinary screen. */
    internal suspend fun openCulinaryPhotoDestination(id: UUID, file: File, destination: PhotoDestination): Boolean {
        val culinary = mutableScreen.value as? SessionScreen.Culinary ?: return false
        if (!canRouteCulinaryPhoto(id, destination)) return false
        val output = archiveOutputs.photo(file) ?: return false
        if (mutableScreen.value !== culinary) return false
        mutableScreen.value = SessionScreen.NoteDraft(culinary.home, NoteCreation(listOf(output)), source = culinary)
        return true
    }

    private fun culinaryPhotoSearchable(): Boolean =
        mutableScreen.value.accountHome?.session?.profile?.canSearch == true

    private suspend fun culinaryPhotoProduct(code: String): CatalogProduct? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        return catalog.byBarcode(session, code)
    }

    // --- Storefront photo gallery ---
    /** A photo of the storefront's photo history, in the preview. */
    fun openStorefrontPhoto(photo: StorefrontPhoto) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val history = active.history ?: return
        mutableScreen.value = active.copy(history = history.copy(photo = photo))
    }

    /**
     * [photo]'s file: a queued photo's own file, a photo migrated from the Flutter app, else the
     * server's copy in the cache (downloaded first unless offline); null when it can't be had.
     */
    internal suspend fun storefrontPhoto(photo: StorefrontPhoto): File? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        if (photo.local) {
            return (storefrontPhotoFiles.file(session, photo.path) ?: storefrontPhotoFiles.migratedFile(session, photo.path))?.takeIf { it.isFile }
        }
        val file = File(app.cacheDir, "storefront-photos/${photo.path.hashCode().toUInt().toString(16)}.jpg")
        if (file.isFile || (mutableScreen.value as? SessionScreen.Storefronts)?.offline == true) return file.takeIf { it.isFile }
        return try {
            file.parentFile?.mkdirs()
            api.downloadStorefrontPhoto(session, photo.path, file)
            file.takeIf { it.isFile }
        } catch (_: AuthException) {
            null
        } catch (_: IOException) {
            null
        }
    }

    /** [photo] staged for saving or sharing. */
    internal suspend fun shareStorefrontPhoto(photo: StorefrontPhoto): ArchiveOutput? =
        storefrontPhoto(photo)?.let { archiveOutputs.photo(it) }

    /** The product of a barcode read from a storefront photo, in the saved catalog. */
    internal suspend fun lookupStorefrontPhotoProduct(photo: StorefrontPhoto, code: String): CatalogProduct? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        return catalog.byBarcode(session, code)
    }

    // --- Administration ---
    /** The account socket's users channel while it serves this session's users; null without one. */
    internal var managedUserChannel: ManagedUserChannel? = null

    /** Puts a loaded roster's size on the users tile; the online set stays while the session is the same. */
    internal fun publishManagedUserRoster(session: Session, roster: List<ManagedUser>) {
        val current = mutableManagedUserActivity.value?.takeIf { it.session === session }
        mutableManagedUserActivity.value = (current ?: ManagedUserActivity(session)).copy(total = roster.size)
    }

    /** The users screen's back: an open editor closes first, then the screen returns home. */
    fun closeManagedUsers() {
        val screen = mutableScreen.value as? SessionScreen.ManagedUsers ?: return
        mutableScreen.value = if (screen.editor != null) screen.copy(editor = null) else screen.home
    }

    /** The editor's home button. */
    fun leaveManagedUsers() {
        mutableScreen.value = (mutableScreen.value as? SessionScreen.ManagedUsers ?: return).home
    }

    fun refreshManagedUsersList() {
        val screen = mutableScreen.value as? SessionScreen.ManagedUsers ?: return
        if (screen.loading) return
        viewModelScope.launch { loadManagedUsers(screen) }
    }

    /** Shows [screen] loading and reads the roster again. */
    internal suspend fun loadManagedUsers(screen: SessionScreen.ManagedUsers) {
        val loading = screen.copy(loading = true, message = null)
        mutableScreen.value = loading
        refreshManagedUsers(loading)
    }

    /** Opens the editor of user [id], or of a new user when null. */
    fun openManagedUserEditor(id: String?) {
        val screen = mutableScreen.value as? SessionScreen.ManagedUsers ?: return
        val pending = screen.copy(editor = ManagedUserEditorState(id), removalNotice = null)
        mutableScreen.value = pending
        viewModelScope.launch { openManagedUserEditor(screen, id, pending) }
    }

    fun changeManagedUserDraft(draft: ManagedUserDraft) {
        val screen = mutableScreen.value as? SessionScreen.ManagedUsers ?: return
        val editor = screen.editor?.takeUnless { it.saving } ?: return
        mutableScreen.value = screen.copy(editor = editor.copy(draft = draft, error = null))
    }

    /** The editor's save: a draft that fails validation shows its message and is not sent. */
    fun saveManagedUser() {
        val screen = mutableScreen.value as? SessionScreen.ManagedUsers ?: return
        val editor = screen.editor?.takeUnless { it.saving } ?: return
        val draft = editor.draft ?: return
        draft.validationError(creating = editor.id == null)?.let {
            mutableScreen.value = screen.copy(editor = editor.copy(error = it))
            return
        }
        val saving = screen.copy(editor = editor.copy(saving = true, error = null))
        mutableScreen.value = saving
        viewModelScope.launch { runSaveManagedUser(screen.copy(editor = editor), editor, draft, saving) }
    }

    /** Asks to confirm removing [user]; dismiss with null. */
    fun askManagedUserRemoval(user: ManagedUser?) {
        val screen = mutableScreen.value as? SessionScreen.ManagedUsers ?: return
        mutableScreen.value = screen.copy(pendingRemoval = user, removalNotice = null)
    }

    fun removeManagedUser() {
        val screen = mutableScreen.value as? SessionScreen.ManagedUsers ?: return
        val target = screen.pendingRemoval ?: return
        val pending = screen.copy(loading = true)
        mutableScreen.value = pending
        viewModelScope.launch { ManagedUserRemoval(screen.copy(loading = false), this@SessionViewModel, pending, target).remove() }
    }

    fun dismissManagedUsersNotice() {
        val screen = mutableScreen.value as? SessionScreen.ManagedUsers ?: return
        mutableScreen.value = screen.copy(message = null, removalNotice = null)
    }

    /** The maintenance notice other users are shown while technical works run. */
    internal val mutableMaintenance = MutableStateFlow<MaintenanceNotice?>(null)
    val maintenance: kotlinx.coroutines.flow.StateFlow<MaintenanceNotice?> = mutableMaintenance

    /** Emergency broadcasts of the signed-in session that wait to be acknowledged. */
    internal val mutableEmergencyInbox = MutableStateFlow<EmergencyInboxState?>(null)
    val emergencyInboxState: kotlinx.coroutines.flow.StateFlow<EmergencyInboxState?> = mutableEmergencyInbox

    // The account socket's helpers of this area for one session; the account link binds them.
    internal var maintenanceAdministration: MaintenanceAdministration? = null
    internal var rolePermissionNotifications: RolePermissionNotifications? = null
    internal var emergencyInbox: EmergencyInbox? = null

    /** Makes this area's socket helpers for [session], replacing those of another session. */
    internal fun administrationFor(session: Session): MaintenanceAdministration {
        maintenanceAdministration?.takeIf { it.session === session }?.let { return it }
        managedUserChannel = ManagedUserChannel(session, mutableManagedUserActivity)
        rolePermissionNotifications = RolePermissionNotifications(session)
        mutableEmergencyInbox.value = EmergencyInboxState(session)
        emergencyInbox = EmergencyInbox(session, mutableEmergencyInbox)
        mutableMaintenance.value = null
        return MaintenanceAdministration(session).also { maintenanceAdministration = it }
    }

    /** The emergency administration of [session], while its inbox is the current one. */
    internal fun emergencyAdministration(session: Session): EmergencyAdministration? =
        emergencyInbox?.takeIf { it.session === session }?.let(::EmergencyAdministration)

    /** The alert's button: dismisses the head broadcast on the server and drops it. */
    fun acknowledgeEmergency(id: Long) {
        val inbox = emergencyInbox ?: return
        viewModelScope.launch { SessionViewModelAcknowledgeEmergency(inbox, id)() }
    }

    fun closeEmergencyAdministration() {
        mutableScreen.value = (mutableScreen.value as? SessionScreen.EmergencyAdmin ?: return).home
    }

    fun closeMaintenanceAdministration() {
        mutableScreen.value = (mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return).home
    }

    /** The message typed for the maintenance dialog; it is trimmed when saved. */
    fun setMaintenanceDraft(draft: String) {
        val screen = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return
        mutableScreen.value = screen.copy(draft = draft)
    }

    /** Reads the maintenance mode (organization root) and the stores of the own-role switch. */
    fun reloadMaintenanceAdministration() {
        val screen = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return
        val session = screen.home.session
        val profile = session.profile
        val selection = screen.ownRole ?: OwnRoleSelection(profile.role, profile.storeCode, showReset = profile.role != "root")
            .takeIf { profile.adminFlag == true && profile.canOpenRolePermissions && !profile.isPlatformRoot }
        val loading = screen.copy(loading = true, failed = false, ownRole = selection?.copy(loading = true, storesFailed = false))
        mutableScreen.value = loading
        viewModelScope.launch {
            val loaded = if (selection != null) ownRoleStores(session) else null
            val status = if (profile.isOrganizationRoot) administrationFor(session).read() else null
            val current = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return@launch
            if (current.home !== loading.home) return@launch
            mutableScreen.value = current.copy(
                active = status?.active ?: current.active,
                draft = status?.message ?: current.draft,
                loading = false,
                failed = profile.isOrganizationRoot && status == null,
                ownRole = current.ownRole?.copy(loading = false, stores = loaded ?: current.ownRole.stores, storesFailed = loaded == null),
            )
        }
    }

    /** Turns technical works on or off with the typed message. */
    fun saveMaintenance(active: Boolean) {
        val screen = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return
        if (screen.saving || screen.loading) return
        val saving = screen.copy(saving = true, failed = false)
        mutableScreen.value = saving
        viewModelScope.launch {
            val status = administrationFor(screen.home.session).save(active, screen.draft)
            val current = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return@launch
            if (current.home !== screen.home) return@launch
            mutableScreen.value = current.copy(
                active = status?.active ?: current.active,
                draft = status?.message ?: current.draft,
                saving = false,
                failed = status == null,
            )
        }
    }

    private suspend fun ownRoleStores(session: Session): List<OwnRoleStore>? = try {
        api.managedUserStores(session).map { OwnRoleStore(it.code, it.title) }
    } catch (_: AuthException) {
        null
    }

    fun chooseOwnRole(role: String) {
        val screen = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return
        val selection = screen.ownRole?.takeUnless { it.saving } ?: return
        mutableScreen.value = screen.copy(ownRole = selection.copy(role = role, message = null))
    }

    fun chooseOwnStore(code: String?) {
        val screen = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return
        val selection = screen.ownRole?.takeUnless { it.saving } ?: return
        mutableScreen.value = screen.copy(ownRole = selection.copy(store = code, message = null))
    }

    fun reloadOwnRoleStores() {
        val screen = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return
        val selection = screen.ownRole?.takeUnless { it.saving || it.loading } ?: return
        val loading = screen.copy(ownRole = selection.copy(loading = true, storesFailed = false))
        mutableScreen.value = loading
        viewModelScope.launch {
            val loaded = ownRoleStores(screen.home.session)
            val current = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return@launch
            if (current.home !== screen.home) return@launch
            mutableScreen.value = current.copy(ownRole = current.ownRole?.copy(loading = false, stores = loaded ?: selection.stores, storesFailed = loaded == null))
        }
    }

    fun applyOwnRole() {
        val selection = (mutableScreen.value as? SessionScreen.MaintenanceAdmin)?.ownRole ?: return
        switchOwnRole(selection.role, selection.store)
    }

    /** "Вернуться к Root": takes the root role for all stores again. */
    fun resetOwnRole() = switchOwnRole("root", null)

    /** Switches the own role and store; the new session replaces the saved one and the screen reopens around it. */
    private fun switchOwnRole(role: String, storeCode: String?) {
        val screen = mutableScreen.value as? SessionScreen.MaintenanceAdmin ?: return
        val selection = screen.ownRole?.takeUnless { it.saving } ?: return
        val saving = screen.copy(ownRole = selection.copy(saving = true, message = null))
        mutableScreen.value = saving
        viewModelScope.launch {
            val session = screen.home.session
            val switched = try {
                api.switchOwnRole(session, role, storeCode)
            } catch (error: AuthException) {
                if (mutableScreen.value === saving) {
                    mutableScreen.value = screen.copy(ownRole = selection.copy(message = app.getString(error.reason.messageResource())))
                }
                return@launch
            }
            store.replaceCurrent(session, switched)
            val home = coroutineScope { sessionHome(this, switched, offline = false, refreshDirectory = true) }
            if (mutableScreen.value !== saving) return@launch
            mutableScreen.value = SessionScreen.MaintenanceAdmin(home)
            reloadMaintenanceAdministration()
        }
    }

    /** Opens the per-role permissions from the administration screen (or any account screen). */
    fun openRolePermissions() {
        val home = mutableScreen.value.accountHome ?: return
        if (!home.session.profile.canOpenRolePermissions) return
        mutableScreen.value = SessionScreen.RolePermissions(home, role = rolePermissionRoles.first())
        reloadRolePermissions()
    }

    /** Back returns to the administration screen; [home] goes to Home. */
    fun closeRolePermissions(home: Boolean = false) {
        val screen = mutableScreen.value as? SessionScreen.RolePermissions ?: return
        if (home) {
            mutableScreen.value = screen.home
        } else {
            mutableScreen.value = SessionScreen.MaintenanceAdmin(screen.home)
            reloadMaintenanceAdministration()
        }
    }

    /** Reads the permissions again; while a save runs it is skipped, as the save reads them after. */
    fun reloadRolePermissions() {
        val screen = mutableScreen.value as? SessionScreen.RolePermissions ?: return
        if (screen.saving) return
        val loading = screen.copy(loading = true, message = null)
        mutableScreen.value = loading
        viewModelScope.launch {
            val result = try {
                Result.success(api.readRolePermissions(screen.home.session))
            } catch (error: AuthException) {
                Result.failure(error)
            }
            val current = mutableScreen.value as? SessionScreen.RolePermissions ?: return@launch
            if (current.home !== screen.home) return@launch
            val loaded = result.getOrNull()
            // Local edits made while loading are kept on top of the loaded values.
            val draft = loaded?.let { confirmed ->
                val original = current.original
                current.draft?.takeIf { original != null }?.rebasedOn(original!!, confirmed) ?: confirmed
            }
            mutableScreen.value = current.copy(
                original = loaded ?: current.original,
                draft = draft ?: current.draft,
                loading = false,
                message = (result.exceptionOrNull() as? AuthException)?.let { app.getString(it.reason.messageResource()) },
            )
        }
    }

    fun setRolePermissionRole(role: String) {
        val screen = mutableScreen.value as? SessionScreen.RolePermissions ?: return
        if (screen.loading || screen.saving) return
        mutableScreen.value = screen.copy(role = role)
    }

    fun toggleRolePermission(field: RolePermission) {
        val screen = mutableScreen.value as? SessionScreen.RolePermissions ?: return
        val draft = screen.draft ?: return
        setRolePermission(field, !draft.get(screen.role, field))
    }

    fun setRolePermission(field: RolePermission, enabled: Boolean) {
        val screen = mutableScreen.value as? SessionScreen.RolePermissions ?: return
        val draft = screen.draft ?: return
        if (screen.loading || screen.saving || !canWriteRolePermission(screen.role, field)) return
        mutableScreen.value = screen.copy(draft = draft.change(screen.role, field, enabled), message = null)
    }

    /** Sends the changed fields of every role, tells the organization's sockets, and reads them back. */
    fun saveRolePermissions() {
        val screen = mutableScreen.value as? SessionScreen.RolePermissions ?: return
        val draft = screen.draft ?: return
        val original = screen.original ?: return
        if (screen.loading || screen.saving) return
        val saving = screen.copy(saving = true, message = null)
        mutableScreen.value = saving
        viewModelScope.launch {
            val session = screen.home.session
            val error = try {
                api.writeRolePermissions(session, draft.changesSince(original))
                rolePermissionNotifications?.takeIf { it.session === session }?.publish()
                null
            } catch (error: AuthException) {
                error
            }
            if (mutableScreen.value !== saving) return@launch
            if (error == null) {
                mutableScreen.value = saving.copy(saving = false, original = draft)
                reloadRolePermissions()
            } else {
                mutableScreen.value = saving.copy(saving = false, message = app.getString(error.reason.messageResource()))
            }
        }
    }

    // Platform organizations (the platform root).
    private val platformOrganizationOrder = PlatformOrganizationTitleComparator()

    /** Back and the header's home both return to the root's home. */
    fun closePlatformOrganizations(home: Boolean = false) {
        mutableScreen.value = (mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return).home
    }

    fun refreshPlatformOrganizations() {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        val loading = screen.copy(loading = true)
        mutableScreen.value = loading
        viewModelScope.launch {
            val loaded = try {
                api.platformOrganizations(screen.home.session).sortedWith(platformOrganizationOrder)
            } catch (_: AuthException) {
                null
            }
            val current = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return@launch
            if (current.home !== screen.home) return@launch
            mutableScreen.value = current.copy(entries = loaded ?: current.entries, loading = false)
        }
    }

    fun startPlatformOrganizationCreation() {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        if (screen.create == null) mutableScreen.value = screen.copy(create = PlatformOrganizationCreation())
    }

    fun openPlatformOrganizationCreation() = startPlatformOrganizationCreation()

    fun closePlatformOrganizationCreation() {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        if (screen.create?.saving == false) mutableScreen.value = screen.copy(create = null)
    }

    private fun changePlatformOrganizationCreation(change: (PlatformOrganizationCreation) -> PlatformOrganizationCreation) {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        val creation = screen.create?.takeUnless { it.saving } ?: return
        mutableScreen.value = screen.copy(create = change(creation).copy(error = null))
    }

    fun updatePlatformOrganizationCode(code: String) = changePlatformOrganizationCreation { it.copy(code = code) }

    fun updatePlatformOrganizationTitle(title: String) = changePlatformOrganizationCreation { it.copy(title = title) }

    fun updatePlatformOrganizationDatabase(database: String) = changePlatformOrganizationCreation { it.copy(database = database) }

    /** Creates the organization of the dialog; a draft that fails validation shows its message. */
    fun createPlatformOrganization() {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        val creation = screen.create?.takeUnless { it.saving } ?: return
        creation.validate()?.let {
            mutableScreen.value = screen.copy(create = creation.copy(error = it))
            return
        }
        val saving = screen.copy(create = creation.copy(saving = true, error = null))
        mutableScreen.value = saving
        viewModelScope.launch {
            val created = try {
                api.createPlatformOrganization(screen.home.session, creation)
            } catch (error: AuthException) {
                if (mutableScreen.value === saving) {
                    mutableScreen.value = screen.copy(create = creation.copy(error = app.getString(error.reason.messageResource())))
                }
                return@launch
            }
            if (mutableScreen.value === saving) {
                mutableScreen.value = saving.copy(create = null, entries = (saving.entries + created).sortedWith(platformOrganizationOrder))
            }
        }
    }

    /** The row's switch: turns an organization on or off, one at a time. */
    fun setPlatformOrganizationActive(organization: PlatformOrganization, active: Boolean) {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        if (screen.updatingOrganizationId != null || screen.loading) return
        mutableScreen.value = screen.copy(updatingOrganizationId = organization.id)
        viewModelScope.launch {
            val updated = try {
                api.updatePlatformOrganization(screen.home.session, organization, organization.title, active)
            } catch (_: AuthException) {
                null
            }
            val current = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return@launch
            if (current.home !== screen.home) return@launch
            mutableScreen.value = current.copy(
                updatingOrganizationId = null,
                entries = current.entries.map { if (updated != null && it.id == updated.id) updated else it },
            )
        }
    }

    /** Opens the editor of [organization] and loads its settings. */
    fun editPlatformOrganization(organization: PlatformOrganization) {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        if (screen.updatingOrganizationId != null) return
        mutableScreen.value = screen.copy(editor = PlatformOrganizationEditor(organization, organization.title, organization.active))
        reloadPlatformOrganizationEditor()
    }

    fun closePlatformOrganizationEditor() {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        if (screen.editor?.saving == false) mutableScreen.value = screen.copy(editor = null)
    }

    /** Reads the editor's organization and settings again, dropping unsaved edits. */
    fun reloadPlatformOrganizationEditor() {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        val editor = screen.editor?.takeUnless { it.saving } ?: return
        val loading = screen.copy(editor = editor.copy(loading = true, error = null, conflicting = false))
        mutableScreen.value = loading
        viewModelScope.launch {
            val result = try {
                Result.success(api.platformOrganizationSettings(screen.home.session, editor.original))
            } catch (error: AuthException) {
                Result.failure(error)
            }
            if (mutableScreen.value !== loading) return@launch
            val snapshot = result.getOrNull()
            mutableScreen.value = loading.copy(
                editor = if (snapshot != null) {
                    PlatformOrganizationEditor(snapshot.organization, snapshot.organization.title, snapshot.organization.active, snapshot = snapshot)
                } else {
                    editor.copy(loading = false, error = app.getString((result.exceptionOrNull() as AuthException).reason.messageResource()))
                },
            )
        }
    }

    private fun changePlatformOrganizationEditor(change: (PlatformOrganizationEditor) -> PlatformOrganizationEditor) {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        val editor = screen.editor?.takeUnless { it.saving || it.loading } ?: return
        mutableScreen.value = screen.copy(editor = change(editor))
    }

    fun setPlatformOrganizationTitle(title: String) = changePlatformOrganizationEditor { it.copy(title = title) }

    fun setPlatformOrganizationActive(active: Boolean) = changePlatformOrganizationEditor { it.copy(active = active) }

    fun setPlatformOrganizationSetting(id: String, value: String) = changePlatformOrganizationEditor { it.copy(settings = it.settings + (id to value)) }

    /** Saves name, activity and changed settings; a conflict asks to load the organization again. */
    fun savePlatformOrganization() {
        val screen = mutableScreen.value as? SessionScreen.PlatformOrganizations ?: return
        val editor = screen.editor?.takeUnless { it.saving || it.loading } ?: return
        val saving = screen.copy(editor = editor.copy(saving = true, error = null))
        mutableScreen.value = saving
        viewModelScope.launch {
            val session = screen.home.session
            val result = try {
                val snapshot = editor.snapshot
                Result.success(
                    if (snapshot != null) {
                        api.updatePlatformOrganizationSettings(session, snapshot, editor.title, editor.active, editor.settings)
                    } else {
                        api.updatePlatformOrganization(session, editor.original, editor.title, editor.active)
                    },
                )
            } catch (error: AuthException) {
                Result.failure(error)
            }
            if (mutableScreen.value !== saving) return@launch
            val updated = result.getOrNull()
            mutableScreen.value = if (updated != null) {
                saving.copy(editor = null, entries = saving.entries.map { if (it.id == updated.id) updated else it }.sortedWith(platformOrganizationOrder))
            } else {
                val reason = (result.exceptionOrNull() as AuthException).reason
                saving.copy(editor = editor.copy(error = app.getString(reason.messageResource()), conflicting = reason == AuthFailure.Conflict))
            }
        }
    }

    // --- No sales ---
    /** Drafts sent in this run, shown as done in the queue until the next refresh. */
    internal val noSalesQueueHistory = NoSalesQueueHistory()
    internal val noSales by lazy { NoSalesRepository(database, api, endpoint, app.cacheDir, noSalesQueueHistory) }
    internal val noSalesDailySales by lazy { NoSalesDailySalesRepository(database, api, endpoint, app.cacheDir) }
    internal val noSalesProducts by lazy { NoSalesProductsRepository(database, endpoint, api, catalog) }
    internal val noSalesDrafts by lazy { NoSalesDraftRepository(database, api, endpoint) }

    /** The no-sales draft being sent right now, for the queue's spinner. */
    internal val activeNoSalesUpload = MutableStateFlow<NoSalesUpload?>(null)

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
        get() = inspectionRow != null || saving || locking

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

    /** Opens a store's checks of the shown day, under [filter]; "С фото" opens the store's photos. */
    fun selectNoSalesHistoryStore(code: String, filter: IlliquidsFilter = IlliquidsFilter.All) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        if (filter == IlliquidsFilter.WithPhoto) return openNoSalesHistoryPhotos(history, code)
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
        history.photos?.photoEdit?.file?.delete()
        mutableScreen.value = when {
            leave -> history.analytics
            history.inspection != null -> history.copy(inspection = null)
            history.photos?.direct == true -> history.copy(photos = null)
            history.photos != null -> history.copy(photos = null, filter = IlliquidsFilter.All)
            history.showPositions -> history.copy(showPositions = false, store = null, filter = IlliquidsFilter.All)
            history.date != null -> history.copy(date = null, stores = emptyList(), period = null, showPeriod = false)
            else -> history.analytics
        }
    }

    // --- No-sales history: the photos view, a day's check, a position's product ---

    /** The day's photographed checks of [store] ("С фото"), from the store's card or its checks. */
    private fun openNoSalesHistoryPhotos(history: SessionScreen.NoSalesHistory, store: String) {
        val day = history.date ?: return
        val title = history.stores.firstOrNull { it.code == store }?.title ?: store
        val photos = NoSalesHistoryPhotos(title, day.label, store, history.archivePhotoRows(store).orderedArchiveGalleryPhotos(), direct = !history.showPositions)
        mutableScreen.value = history.copy(store = store, filter = IlliquidsFilter.WithPhoto, showPositions = !photos.direct, photos = photos)
    }

    /** Reads the shown photos' day again from the archive (pull to refresh). */
    fun reloadNoSalesHistoryPhotos() {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        val photos = history.photos ?: return
        val day = history.date ?: return
        val loading = history.copy(photos = photos.copy(loading = true, failed = false))
        mutableScreen.value = loading
        viewModelScope.launch {
            val rows = try {
                archive.noSalesHistoryPhotoRows(day.iso, history.analytics.home.session, photos.store).orderedArchiveGalleryPhotos()
            } catch (_: AuthException) {
                null
            } catch (_: IOException) {
                null
            } catch (_: org.json.JSONException) {
                null
            }
            val current = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return@launch
            val shown = current.photos?.takeIf { it.store == photos.store && current.date == day } ?: return@launch
            mutableScreen.value = current.copy(photos = shown.copy(entries = rows ?: shown.entries, loading = false, failed = rows == null))
        }
    }

    /** Opens [position]'s photo full size (null closes it); an edit of the photo shown before is dropped. */
    fun selectNoSalesHistoryPhoto(position: NoSalesArchivePosition?) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        val photos = history.photos ?: return
        mutableScreen.value = history.copy(photos = photos.copy(opened = position, photoEdit = null))
        photos.photoEdit?.file?.delete()
    }

    /** A history photo's file: its thumbnail for a tile, else the original; null when it can't be read. */
    internal suspend fun loadNoSalesHistoryPhoto(position: NoSalesArchivePosition, thumbnail: Boolean): File? {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return null
        val source = position.row.photoUrl?.let { ArchivePhotoSource.catalog(it, api.baseUrl) } ?: return null
        return cachedPhoto("nosales-history", thumbnail) { downloadNoSalesHistoryPhoto(it, thumbnail, history.analytics.home, source) }
    }

    /** A history photo staged for saving or sharing. */
    internal suspend fun shareNoSalesHistoryPhoto(entry: NoSalesArchivePosition, file: File): ArchiveOutput =
        archiveOutputs.photo(file) ?: throw IOException("photo not staged")

    /** The product of a barcode read from a history photo, in the saved catalog. */
    internal suspend fun lookupNoSalesHistoryPhotoProduct(entry: NoSalesArchivePosition, code: String): CatalogProduct? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        return catalog.byBarcode(session, code)
    }

    internal fun canSearchNoSalesHistoryPhoto(entry: NoSalesArchivePosition): Boolean =
        mutableScreen.value.accountHome?.session?.profile?.canSearch == true

    /** A product scanned on a history photo opens in the catalog search over the history. */
    fun openScannedNoSalesHistoryPhotoProduct(entry: NoSalesArchivePosition, product: CatalogProduct) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        history.photos?.photoEdit?.file?.delete()
        val back = history.copy(photos = history.photos?.copy(opened = null, photoEdit = null))
        mutableScreen.value = SessionScreen.Search(history.analytics.home, selected = product, returnTo = back)
    }

    /** Keeps the viewer's marked-up photo while it shows [entry]; the edit it replaces is deleted. */
    fun retainNoSalesHistoryPhotoEdit(entry: NoSalesArchivePosition, edit: CulinaryMarkedPhoto) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        val photos = history.photos?.takeIf { it.opened == entry } ?: return
        mutableScreen.value = history.copy(photos = photos.copy(photoEdit = edit))
        photos.photoEdit?.takeIf { it.file != edit.file }?.file?.delete()
    }

    /** A history photo goes to a note draft only. */
    internal fun canRouteNoSalesHistoryPhoto(entry: NoSalesArchivePosition, destination: PhotoDestination): Boolean {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return false
        return destination == PhotoDestination.Notes && notesAvailable(history.analytics.home.session)
    }

    /** Opens a note draft holding a copy of [file] over the history. */
    internal suspend fun openNoSalesHistoryPhotoDestination(entry: NoSalesArchivePosition, file: File, destination: PhotoDestination): Boolean {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return false
        if (!canRouteNoSalesHistoryPhoto(entry, destination)) return false
        val output = archiveOutputs.photo(file) ?: return false
        if (mutableScreen.value !== history) return false
        mutableScreen.value = SessionScreen.NoteDraft(history.analytics.home, NoteCreation(listOf(output)), source = history)
        return true
    }

    /** Shows [position]'s check of [day] (a day of its 30-day timeline) over the history; back closes it. */
    fun inspectNoSalesHistory(position: NoSalesArchivePosition, day: String, cardHeight: androidx.compose.ui.unit.Dp?) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        mutableScreen.value = history.copy(inspection = ArchiveHistoryCheckSelection(day, position, cardHeight))
    }

    /** Opens [position]'s product card in the catalog search; back returns to the history. */
    fun openNoSalesHistoryCatalog(position: NoSalesArchivePosition) {
        val history = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return
        val article = position.row.productId
        viewModelScope.launch {
            val session = history.analytics.home.session
            val product = history.catalogProducts[article]?.product ?: try {
                loadArchiveHistoryProducts(session, listOf(article), refresh = true)[article]?.product
            } catch (_: AuthException) {
                null
            } catch (_: IOException) {
                null
            } ?: return@launch
            val current = mutableScreen.value as? SessionScreen.NoSalesHistory ?: return@launch
            if (current.analytics !== history.analytics) return@launch
            mutableScreen.value = SessionScreen.Search(current.analytics.home, selected = product, returnTo = current)
        }
    }


    // No-sales report (open == true): the store overview, a store's positions.

    /** The dashboard card "Отсутствие продаж": the report's stores, or [filter]'s positions across them. */
    fun openNoSales(filter: NoSalesFilter? = null, liveSearch: Boolean = false) {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        if (analytics.open) return
        mutableScreen.value = analytics.copy(open = true, networkFilter = filter, search = liveSearch, loading = true, message = null)
        loadNoSales(false)
    }

    /** Reads the report into the open screen; [download] fetches it from the server first. */
    fun loadNoSales(refresh: Boolean, download: Boolean = refresh) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        if (!active.open) return
        val session = active.home.session
        val pending = active.copy(refreshing = refresh, loading = !refresh, message = null)
        mutableScreen.value = pending
        viewModelScope.launch {
            val (result, timing) = coroutineScope {
                if (download && !active.offline) {
                    active.store?.let { sendNoSalesDrafts(session, it) }
                    val timing = async { noSalesTiming(active, session) }
                    prepareNoSales(session) to timing.await()
                } else {
                    loadNoSalesAndTiming(this, session, active)
                }
            }
            val overview = io { readNoSalesOverview(session, timing, active.allReportDates) }
            val current = mutableScreen.value as? SessionScreen.NoSales ?: return@launch
            if (!current.open || current.home.session !== session) return@launch
            mutableScreen.value = current.copy(
                overview = overview,
                rows = overview.positions.map { it.row },
                archivedSpeed = timing,
                loading = false,
                refreshing = false,
                message = when {
                    result == CatalogSyncResult.AccessDenied -> R.string.access_denied
                    overview.stores.isEmpty() && result != CatalogSyncResult.Updated && result != CatalogSyncResult.Current -> R.string.offline
                    else -> null
                },
            )
            current.store?.let { loadNoSalesStore(session, it, download && !active.offline) }
        }
    }

    /** The visible rows of the report grouped by store, each store timed from its rows and archived days. */
    private suspend fun readNoSalesOverview(
        session: Session,
        archived: Map<String, List<NoSalesArchivedDay>>,
        reportDates: Map<String, String>,
    ): NoSalesStoreOverview {
        val profile = session.profile
        val rows = noSales.read(session).filter { profile.canViewOtherStoresNoSales || it.storeCode == profile.storeCode }
        if (stores.directory(session).isEmpty()) {
            try {
                stores.refreshDirectory(session)
            } catch (_: AuthException) {
            }
        }
        val report = NoSalesReport(rows, null)
        val byStore = rows.map { it.storeCode }.distinct().associateWith { code -> report.currentRows(code).map(::NoSalesOverviewPosition) }
        val calculator = NoSalesStoreTimingCalculator(null, null)
        val timings = byStore.mapValues { (code, positions) -> calculator.measure(positions.map { it.row }, archived[code].orEmpty()) }
        return NoSalesStoreOverview(stores.directory(session), byStore, timings, profile.storeCode, culinaryDay(), reportDates)
    }

    fun refreshNoSales() {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        if (active.refreshing) return
        if (active.open) loadNoSales(true) else mutableScreen.value = active.copy(dashboardNoSalesRevision = active.dashboardNoSalesRevision + 1)
    }

    /** Opens a store's positions under [filter]. */
    fun selectNoSalesStore(code: String, filter: NoSalesFilter = NoSalesFilter.All) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        mutableScreen.value = active.copy(store = code, filter = filter, query = "", highlightedProduct = null, reportListPosition = null)
        viewModelScope.launch { loadNoSalesStore(active.home.session, code, !active.offline) }
    }

    /**
     * A store's edit state: whether the session may check its positions (stored, so it holds
     * offline), the store's active products, its queued drafts and those sent in this run.
     */
    internal suspend fun loadNoSalesStore(session: Session, store: String, online: Boolean) {
        var recordScoped = false
        var salesAllowed: Boolean? = null
        val (access, products, drafts) = io {
            if (online) {
                try {
                    noSalesDrafts.refreshAccess(session)
                    recordScoped = api.supportsRecordScopedNoSales(session)
                    val metrics = api.visibleNoSalesMetrics(session)
                    salesAllowed = "daily_sales" in metrics
                    noSalesProducts.refresh(session, store, metrics)
                } catch (_: AuthException) {
                }
            }
            Triple(noSalesDrafts.access(session), noSalesProducts.read(session, store), noSalesDrafts.drafts(session, store))
        }
        // The store's daily sales: downloaded with its products when online and allowed, else as stored.
        val sales = io { readNoSalesSales(salesAllowed != null, false, false, salesAllowed != false, session, store, emptyList(), null) }
        val current = activeNoSalesLive(session)?.takeIf { it.store == store } ?: return
        mutableScreen.value = current.copy(
            canEdit = access?.allowed == true && access.showReportButtons,
            showReportButtons = access?.showReportButtons == true,
            recordScopedEdits = recordScoped || current.recordScopedEdits,
            activeProducts = products,
            drafts = drafts,
            completedDrafts = noSalesQueueHistory.list(session.noSalesScope(endpoint), store),
            dailySales = sales,
        )
    }

    /** The totals card's filters: the positions of every store that match [filter]; back returns to the stores. */
    fun filterNoSalesAcrossStores(filter: NoSalesFilter) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        mutableScreen.value = active.copy(networkFilter = filter.takeUnless { it == NoSalesFilter.All }, returnTo = active)
    }

    fun openNoSalesQueue() {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        mutableScreen.value = active.copy(queueOpen = true)
    }

    /** Back: the queue, a store, a filter across stores, the report, then the dashboard each close in turn. */
    fun closeNoSales() {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        if (active.inspectionRow != null) return closeInspection(active)
        mutableScreen.value = when {
            active.queueOpen -> active.copy(queueOpen = false)
            active.store != null -> active.copy(store = null, filter = NoSalesFilter.All, query = "", search = false)
            active.networkFilter != null && active.returnTo != null -> active.copy(networkFilter = null, returnTo = null)
            active.open -> active.copy(open = false, networkFilter = null, search = false, query = "", returnTo = null, refreshing = false, loading = false)
            else -> active.home
        }
    }

    /** The header's home button: straight back to Home. */
    fun leaveNoSales() {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        mutableScreen.value = active.home
    }
    fun setNoSalesQuery(query: String) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        mutableScreen.value = active.copy(query = query)
    }

    /** The filter bar: choosing the active filter again (or All) shows every position. */
    fun toggleNoSalesFilter(filter: NoSalesFilter) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        mutableScreen.value = active.copy(filter = if (filter == active.filter) NoSalesFilter.All else filter, reportListPosition = null)
    }

    /** The position's lock while its check is edited. */
    internal var inspectionLease: NoSalesPositionLease? = null

    /** A card's edit: takes the position's lock, then opens its check. */
    fun editInspection(row: com.bravilia.aa.nativeapp.sync.NoSalesWireRow) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        if (active.locking || active.inspectionRow != null) return
        val session = active.home.session
        mutableScreen.value = active.copy(locking = true, message = null)
        viewModelScope.launch { editInspection(inspectionConnection(session), row, session) }
    }

    /** Closes the open check and gives its position's lock back. */
    internal fun closeInspection(active: SessionScreen.NoSales) {
        mutableScreen.value = active.copy(inspectionRow = null, inspectionPhoto = null, inspectionPhotoRemoved = false, saving = false)
        val lease = inspectionLease ?: return
        inspectionLease = null
        val locks = inspectionConnection(active.home.session)
        viewModelScope.launch { locks.release(lease) }
    }

    /** The check's photo: a new one replaces the shown photo, none removes it. */
    fun setDraftPhoto(row: com.bravilia.aa.nativeapp.sync.NoSalesWireRow, photo: java.io.File?) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        if (active.inspectionRow?.id != row.id || active.saving) return
        mutableScreen.value = active.copy(inspectionPhoto = photo, inspectionPhotoRemoved = photo == null)
    }

    /** The check's save: queued as a draft on the device, then sent when the server can be reached. */
    fun saveInspection(choice: NoSalesChoice) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        val row = active.inspectionRow ?: return
        if (active.saving) return
        val session = active.home.session
        mutableScreen.value = active.copy(saving = true, message = null)
        viewModelScope.launch {
            val queued = noSalesDrafts.queue(session, row, choice, active.inspectionPhoto?.path, active.inspectionPhotoRemoved)
            // A wrong price tag saved with no print format asks for one (the print sheet after a save).
            val printOperation = if (queued && choice.priceTag == 0 && choice.print == null) {
                noSalesDrafts.dao.draft(session.noSalesScope(endpoint), row.id)?.operation
            } else null
            val current = activeNoSalesLive(session)
            if (printOperation != null && current != null) {
                mutableScreen.value = current.copy(saving = false, inspectionPrintOperation = printOperation)
                return@launch
            }
            finishInspection(session, row, queued, R.string.verification_save_failed)
        }
    }

    /** The check's reset, based on the record's version on the server. */
    fun resetRowForSales() {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        val row = active.inspectionRow ?: return
        if (active.saving) return
        val session = active.home.session
        mutableScreen.value = active.copy(saving = true, message = null)
        viewModelScope.launch {
            val queued = try {
                val version = api.noSalesRecord(session, row.id, recordScoped = true).version
                version != null && noSalesDrafts.queueReset(session, row, version)
            } catch (_: AuthException) {
                false
            }
            finishInspection(session, row, queued, R.string.verification_reset_failed_title)
        }
    }

    private suspend fun finishInspection(session: Session, row: com.bravilia.aa.nativeapp.sync.NoSalesWireRow, queued: Boolean, @androidx.annotation.StringRes failure: Int) {
        val current = activeNoSalesLive(session) ?: return
        if (!queued) {
            mutableScreen.value = current.copy(saving = false, message = failure)
            return
        }
        closeInspection(current)
        loadNoSalesStore(session, row.storeCode, false)
        if (!current.offline && sendNoSalesDrafts(session, row.storeCode)) loadNoSales(true, true)
    }

    /**
     * The check's end once its print sheet is answered (FinishInspectionPrint): the check closes and
     * its drafts are sent. The flags are the feedback's of the inspection form, which is not built.
     */
    @Suppress("UNUSED_PARAMETER")
    internal suspend fun completeInspection(active: SessionScreen.NoSales, row: com.bravilia.aa.nativeapp.sync.NoSalesWireRow, printed: Boolean, noSaleConfirmed: Boolean, storeClosed: Boolean, printAttached: Boolean) {
        val session = active.home.session
        val current = activeNoSalesLive(session) ?: return
        closeInspection(current.copy(inspectionPrintOperation = null))
        loadNoSalesStore(session, row.storeCode, false)
        if (!current.offline && sendNoSalesDrafts(session, row.storeCode)) loadNoSales(true, true)
    }

    /** Sends the store's queued drafts; true when the server took any. */
    internal suspend fun sendNoSalesDrafts(session: Session, store: String): Boolean {
        val sent = noSalesDrafts.send(session, store) { draft ->
            activeNoSalesUpload.value = draft?.let { NoSalesUpload(session, it.operation) }
        }
        noSalesQueueHistory.record(sent)
        loadNoSalesStore(session, store, false)
        return sent.isNotEmpty()
    }

    /** The replay's wakeup: the queued drafts of every store are sent. */
    internal suspend fun replayNoSalesDrafts(session: Session) {
        for (store in noSalesDrafts.dao.pendingStores(session.noSalesScope(endpoint))) sendNoSalesDrafts(session, store)
    }

    /** The queue's discard: the draft is dropped from the device. */
    fun removeNoSalesDraft(draft: NoSalesDraft) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        val session = active.home.session
        viewModelScope.launch {
            noSalesDrafts.remove(session, draft)
            loadNoSalesStore(session, draft.store, false)
        }
    }

    /** The queue's clear: the drafts sent in this run leave the list. */
    fun clearCompletedNoSales() {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        noSalesQueueHistory.clear(active.home.session.noSalesScope(endpoint), active.store)
        mutableScreen.value = active.copy(completedDrafts = emptyMap())
    }

    /** The queue's edit: opens the draft's position for a new check. */
    fun editNoSalesRequest(draft: NoSalesDraft) {
        val active = mutableScreen.value as? SessionScreen.NoSales ?: return
        val row = active.rows.firstOrNull { it.id == draft.recordId } ?: return
        mutableScreen.value = active.copy(queueOpen = false)
        editInspection(row)
    }

    // --- Storefronts ---
    /** Other users' edit locks in the shown store (storefront id → holder), while its live stream runs. */
    internal val mutableStorefrontOccupancy = MutableStateFlow<StorefrontOccupancy?>(null)

    /** The edit lock held on the storefront being edited. */
    private var storefrontLease: StorefrontEditLease? = null

    init {
        // The live lock stream follows the store the storefronts screen shows.
        viewModelScope.launch {
            StorefrontScopeFlow(mutableScreen).distinctUntilChanged().collectLatest { updateStorefrontScope(this@SessionViewModel, it) }
        }
    }

    /** Reads the store's locks and live summaries until the scope changes. */
    internal suspend fun observeStorefronts(scope: StorefrontLiveScope) = coroutineScope {
        storefrontLocks.updates(scope.session.profile, scope.store)
            .collect(StorefrontLiveCollector(this@SessionViewModel, scope, Ref.BooleanRef(), Ref.ObjectRef(), this))
    }

    /** Live changes apply to a screen that is online and not busy loading or editing. */
    internal fun mayApplyLiveStorefront(screen: SessionScreen.Storefronts): Boolean =
        !screen.offline && !screen.loading && screen.editor == null

    /** Everyone may attach photos to a storefront: they are queued on the device first. */
    internal val canAttachStorefrontPhotos: Boolean
        get() = mutableScreen.value is SessionScreen.Storefronts

    /** A task is created on the server, so the screen must be online. */
    internal val canCreateStorefrontTask: Boolean
        get() = (mutableScreen.value as? SessionScreen.Storefronts)?.offline == false

    /** The analytics card "Витрины": the stores to choose from. */
    fun openStorefronts() {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        loadStorefronts(SessionScreen.Storefronts(analytics), false)
    }

    fun openStorefrontStore(code: String) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val store = active.stores.firstOrNull { it.code == code } ?: return
        loadStorefronts(active.copy(store = store, entries = emptyList(), map = false, message = null), false)
    }

    fun refreshStorefronts() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        loadStorefronts(active.copy(offline = active.analytics.home.offline), true)
    }

    /** Shows [view] loading, then fills it in. */
    internal fun loadStorefronts(view: SessionScreen.Storefronts, force: Boolean) {
        val pending = view.copy(loading = true, message = null)
        mutableScreen.value = pending
        val home = view.analytics.home
        viewModelScope.launch { loadStorefronts(pending, view, home.session, home.offline, force) }
    }

    /** The organization's stores, each with the storefronts and positions cached for it. */
    internal suspend fun loadStorefrontDirectory(
        pending: SessionScreen.Storefronts,
        session: Session,
        offline: Boolean,
        force: Boolean,
    ): SessionScreen.Storefronts {
        var failed = false
        if (!offline && (force || stores.directory(session).isEmpty())) {
            try {
                stores.refreshDirectory(session)
            } catch (_: AuthException) {
                failed = true
            }
        }
        val list = stores.directory(session).map { snapshot ->
            val cached = storefronts.list(session, snapshot.code, offline = true, force = false).value.orEmpty()
            StorefrontStore(snapshot, cached.size, cached.sumOf { (it.articles ?: 0).toLong() })
        }
        return pending.copy(
            stores = list,
            offline = offline || failed,
            message = if (list.isEmpty()) (if (offline || failed) R.string.offline else R.string.storefront_unavailable) else null,
        )
    }

    fun openStorefrontMap() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        if (active.store == null) return
        mutableScreen.value = active.copy(map = true, selected = null, report = null, history = null)
    }

    /** Opens a storefront's latest report; [edit] takes its edit lock and opens the editor. */
    fun openStorefrontReport(id: String, edit: Boolean = false) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val store = active.store ?: return
        val entry = active.entries.firstOrNull { it.id == id } ?: return
        val view = active.copy(selected = entry, report = null, history = null, editor = null)
        if (!edit) {
            loadStorefronts(view, false)
            return
        }
        val locking = view.copy(loading = true, message = null)
        mutableScreen.value = locking
        viewModelScope.launch {
            val result = storefrontLocks.acquire(active.analytics.home.session, store.code, entry)
            if (mutableScreen.value !== locking) {
                (result as? StorefrontLockResult.Held)?.lease?.release()
                return@launch
            }
            when (result) {
                is StorefrontLockResult.Held -> {
                    storefrontLease?.release()
                    storefrontLease = result.lease
                    loadStorefronts(view.copy(editor = StorefrontEditor()), false)
                }
                is StorefrontLockResult.Denied -> mutableScreen.value = view.copy(message = R.string.storefront_edit_locked)
                StorefrontLockResult.Offline -> mutableScreen.value = view.copy(message = R.string.offline)
            }
        }
    }

    fun openStorefrontHistory(id: String, kind: StorefrontHistoryKind) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val entry = active.entries.firstOrNull { it.id == id } ?: return
        loadStorefronts(active.copy(selected = entry, editor = null, history = StorefrontHistoryView(kind, fromMap = active.map)), false)
    }

    fun openStorefrontVersion(id: String) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val history = active.history ?: return
        mutableScreen.value = active.copy(history = history.copy(selected = history.reports.firstOrNull { it.id == id }))
    }

    /** The latest report of a storefront on the map, or null when it can't be read. */
    internal suspend fun storefrontMapReport(id: String): StorefrontReport? {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return null
        val store = active.store ?: return null
        return try {
            storefronts.report(active.analytics.home.session, store.code, id, active.offline).value?.report
        } catch (_: SQLiteException) {
            null
        }
    }

    /** One step back: editor, version, history, report, map, store, then the analytics screen. */
    fun closeStorefronts() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        mutableScreen.value = when {
            active.editor != null -> {
                releaseStorefrontLock()
                active.copy(editor = null, message = null)
            }
            active.history?.photo != null -> active.copy(history = active.history.copy(photo = null))
            active.history?.selected != null -> active.copy(history = active.history.copy(selected = null))
            active.history != null -> active.copy(history = null, selected = null, report = null, message = null)
            active.selected != null -> active.copy(selected = null, report = null, message = null)
            active.map -> active.copy(map = false)
            active.store != null -> active.copy(store = null, entries = emptyList(), message = null)
            else -> active.analytics
        }
    }

    /** Leaves the storefronts for the analytics screen, giving up a held edit lock. */
    fun leaveStorefronts() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        releaseStorefrontLock()
        mutableScreen.value = active.analytics
    }

    internal fun releaseStorefrontLock() {
        storefrontLease?.release()
        storefrontLease = null
    }

    private fun editStorefront(change: (StorefrontEditor) -> StorefrontEditor) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val editor = active.editor?.takeUnless { it.saving } ?: return
        mutableScreen.value = active.copy(editor = change(editor).copy(dirty = true, error = null))
    }

    fun addStorefrontPosition(item: StorefrontItem) = editStorefront { editor ->
        if (editor.items.any { it.article == item.article }) editor else editor.copy(items = editor.items + item)
    }

    fun changeStorefrontFaces(article: String, faces: Long) = editStorefront { editor ->
        editor.copy(items = editor.items.map { if (it.article == article) it.copy(faces = faces.coerceAtLeast(1)) else it })
    }

    fun removeStorefrontPosition(article: String) = editStorefront { editor ->
        editor.copy(items = editor.items.filterNot { it.article == article })
    }

    /** The store's assortment for adding positions to the edited storefront. */
    internal suspend fun storefrontAssortment(): StorefrontRead<List<StorefrontItem>>? {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return null
        val store = active.store ?: return null
        val entry = active.selected ?: return null
        return storefronts.assortment(active.analytics.home.session, store.code, entry.id, active.offline, catalog)
    }

    /** Saves the edited positions as a new local version, gives up the lock, then tries to sync. */
    fun saveStorefrontVersion() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val editor = active.editor?.takeUnless { it.saving } ?: return
        val store = active.store ?: return
        val entry = active.selected ?: return
        val session = active.analytics.home.session
        val saving = active.copy(editor = editor.copy(saving = true, error = null))
        mutableScreen.value = saving
        viewModelScope.launch {
            val now = Date()
            val stamp = storefrontTimestamp(now)
            val report = StorefrontReport(UUID.randomUUID().toString(), stamp, stamp, session.profile.fullName, editor.items, active.report?.photos.orEmpty())
            val wire = storefrontReportPayload(report, store.code, entry.id, JSONArray(editor.items.map { it.wireRow() }))
            val next = try {
                storefronts.saveVersionLocal(culinaryScope(endpoint, session), store.code, entry, report.id, now, wire)
                val saved = StorefrontLiveSummary(entry.id, store.code, report.items.size, report.items.sumOf { it.faces }, null, null, stamp, report.author)
                saving.copy(editor = null, report = report, entries = saving.entries.map { if (it.id == entry.id) saved.applyTo(it) else it })
            } catch (error: AuthException) {
                saving.copy(editor = editor.copy(saving = false, error = error.reason.messageResource()))
            } catch (_: SQLiteException) {
                saving.copy(editor = editor.copy(saving = false, error = R.string.storage_error))
            }
            if (mutableScreen.value !== saving) return@launch
            mutableScreen.value = next
            if (next.editor == null) {
                releaseStorefrontLock()
                resumeStorefrontSync()
            }
        }
    }

    /** Sends the locally saved versions not yet on the server, oldest first; a refusal stops it. */
    internal fun resumeStorefrontSync() {
        val session = mutableScreen.value.accountHome?.session ?: return
        viewModelScope.launch {
            val scope = culinaryScope(endpoint, session)
            for (version in storefronts.dao.pendingVersions(scope)) {
                try {
                    api.syncStorefrontVersion(session, version.id, JSONObject(version.payload))
                } catch (_: AuthException) {
                    return@launch
                } catch (_: JSONException) {
                    continue
                }
                storefronts.dao.acknowledgeVersion(scope, version.store, version.front, version.id, System.currentTimeMillis())
            }
        }
    }

    /** Adds a storefront to the store's directory (or changes [existing]) on the server, then in the cache. */
    fun saveStorefrontDirectoryEntry(existing: StorefrontEntry?, details: StorefrontDirectoryDetails) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val store = active.store ?: return
        val session = active.analytics.home.session
        val entry = existing?.copy(name = details.name, description = details.description)
            ?: StorefrontEntry(UUID.randomUUID().toString(), details.name, details.description, null, null, null, null, null, false, emptyStorefrontLayout, active.entries.size, manual = true)
        writeStorefrontDirectory(active, store.code) {
            api.saveStorefrontDirectoryEntry(session, store.code, entry)
            val replacement = Ref.ObjectRef<StorefrontEntry?>().apply { element = entry }
            val change = StorefrontDirectoryChange.Save(entry.id, details, creating = existing == null)
            storefronts.updateDirectory(culinaryScope(endpoint, session), store.code, replacement, change)
        }
    }

    /** Removes [entry] from the store's directory on the server, then from the cache. */
    fun deleteStorefrontDirectoryEntry(entry: StorefrontEntry) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val store = active.store ?: return
        val session = active.analytics.home.session
        writeStorefrontDirectory(active, store.code) {
            api.deleteStorefrontDirectoryEntry(session, store.code, entry)
            storefronts.updateDirectory(culinaryScope(endpoint, session), store.code, Ref.ObjectRef(), StorefrontDirectoryChange.Delete(entry.id))
        }
    }

    /** Runs a write of [store]'s directory and shows its entries, or its failure as the message, while that store shows. */
    private fun writeStorefrontDirectory(active: SessionScreen.Storefronts, store: String, write: suspend () -> List<StorefrontEntry>) {
        viewModelScope.launch {
            val next = try {
                active.copy(entries = write(), message = null)
            } catch (error: AuthException) {
                active.copy(message = error.reason.messageResource())
            } catch (_: IOException) {
                active.copy(message = R.string.storefront_unavailable)
            } catch (_: SQLiteException) {
                active.copy(message = R.string.storage_error)
            }
            val shown = mutableScreen.value as? SessionScreen.Storefronts ?: return@launch
            if (shown.store?.code == store) mutableScreen.value = shown.copy(entries = next.entries, message = next.message)
        }
    }

    /** Creates a store task for a map element; false when the server refuses or can't be reached. */
    internal suspend fun createStorefrontTask(element: StorefrontMapElement, linkedId: String?, notes: String, deadline: String?): Boolean {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return false
        val store = active.store ?: return false
        return try {
            api.createStorefrontTask(active.analytics.home.session, store, element, linkedId, notes, deadline)
            true
        } catch (_: AuthException) {
            false
        } catch (_: IOException) {
            false
        }
    }

    /** Changes the editor's scan draft, while one is open. */
    internal fun updateStorefrontScan(change: (StorefrontScanDraft) -> StorefrontScanDraft) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val editor = active.editor ?: return
        val scan = editor.scan ?: return
        mutableScreen.value = active.copy(editor = editor.copy(scan = change(scan)))
    }

    /** Opens a new scan of the storefront's products; a storefront the server refused can't be scanned. */
    fun openStorefrontScan() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val editor = active.editor?.takeUnless { it.saving || it.scan != null } ?: return
        val store = active.store ?: return
        val entry = active.selected ?: return
        mutableScreen.value = active.copy(editor = editor.copy(scan = StorefrontScanDraft()))
        viewModelScope.launch {
            val denied = try {
                storefronts.dao.hasDenial(culinaryScope(endpoint, active.analytics.home.session), store.code, entry.id)
            } catch (_: SQLiteException) {
                true
            }
            updateStorefrontScan { it.copy(loading = false, denied = denied) }
        }
    }

    /** Closes the scan; [save] puts the scanned products on the storefront, adding up faces of the same article. */
    fun closeStorefrontScan(save: Boolean = false) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val editor = active.editor ?: return
        val scan = editor.scan ?: return
        if (!save || scan.items.isEmpty()) {
            mutableScreen.value = active.copy(editor = editor.copy(scan = null))
            return
        }
        val items = editor.items.toMutableList()
        for (item in scan.items) {
            val index = items.indexOfFirst { it.article == item.article }
            if (index < 0) items += item else items[index] = items[index].copy(faces = items[index].faces + item.faces)
        }
        mutableScreen.value = active.copy(editor = editor.copy(items = items, scan = null, dirty = true, error = null))
    }

    fun startStorefrontCapture() = updateStorefrontScan { it.copy(capture = SessionScreen.BarcodeScan(), pending = null) }

    fun closeStorefrontCapture() = updateStorefrontScan { it.copy(capture = null) }

    /** Looks the scanned barcode up in the catalog for the shown capture. */
    fun detectStorefrontBarcode(value: String) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val capture = active.editor?.scan?.capture?.takeUnless { it.pending } ?: return
        val store = active.store ?: return
        val entry = active.selected ?: return
        val pending = capture.copy(pending = true)
        updateStorefrontScan { it.copy(capture = pending, lastBarcode = value, lastScanAt = System.currentTimeMillis()) }
        viewModelScope.launch { detectStorefrontBarcode(active, this@SessionViewModel, value, store, entry, pending) }
    }

    /** The found product goes on the scan's list; scanning it again adds a face. */
    fun addStorefrontScannedProduct() = updateStorefrontScan { scan ->
        val item = scan.pending ?: return@updateStorefrontScan scan
        val known = scan.items.any { it.article == item.article }
        scan.copy(
            pending = null,
            items = if (known) scan.items.map { if (it.article == item.article) it.copy(faces = it.faces + 1) else it } else scan.items + item.copy(faces = 1),
        )
    }

    /** Takes one scanned face of the article off the scan's list. */
    fun removeStorefrontScannedFace(article: String) = updateStorefrontScan { scan ->
        scan.copy(items = scan.items.mapNotNull { if (it.article != article) it else it.copy(faces = it.faces - 1).takeIf { item -> item.faces > 0 } })
    }

    /** Photos taken or picked for storefronts, kept as JPEG files until they are sent. */
    internal val storefrontPhotoFiles = StorefrontPhotoFiles(app, endpoint)

    /** Closes the attachment sheet, or the notice of what it attached. */
    fun closeStorefrontAttachment() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        if (active.attachment?.saving == true) return
        mutableScreen.value = active.copy(attachment = null, attachNotice = null)
    }

    /** The camera or the picker could not be opened. */
    fun storefrontAttachmentError() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val attachment = active.attachment ?: return
        mutableScreen.value = active.copy(attachment = attachment.copy(message = R.string.storefront_attach_failed))
    }

    /** Queues the taken or picked photos for the storefront, as many as its five places leave. */
    fun stageStorefrontAttachments(sources: List<Uri>, temporarySource: File? = null) {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val attachment = active.attachment?.takeUnless { it.saving || it.loading } ?: return
        val store = active.store ?: return
        val selected = sources.take((5 - attachment.used).coerceAtLeast(0))
        val loading = active.copy(attachment = attachment.copy(saving = true, message = null))
        mutableScreen.value = loading
        viewModelScope.launch {
            stageStorefrontAttachments(active, selected, loading, attachment, sources, store, attachment.serverPhotos.orEmpty(), temporarySource)
        }
    }

    /** The answer to the last report export, shown in the export dialog until it is closed. */
    internal val storefrontExportResult = MutableStateFlow<Int?>(null)

    /** Asks the server to build the shown report as an Excel file. */
    fun exportStorefrontReport() {
        val active = mutableScreen.value as? SessionScreen.Storefronts ?: return
        val report = active.report ?: return
        viewModelScope.launch {
            storefrontExportResult.value = try {
                api.exportStorefrontVersion(active.analytics.home.session, report.id)
                R.string.storefront_export_success
            } catch (error: AuthException) {
                error.reason.messageResource()
            }
        }
    }

    /** Re-reads the shown storefront's report after a live summary changed it. */
    internal suspend fun refreshLiveStorefrontReport(updated: SessionScreen.Storefronts, scope: StorefrontLiveScope, id: String) {
        val read = storefronts.report(scope.session, scope.store, id, offline = false)
        val report = read.value?.report ?: return
        val shown = mutableScreen.value as? SessionScreen.Storefronts ?: return
        if (shown.liveScope == scope && shown.selected?.id == id && shown.editor == null) {
            mutableScreen.value = shown.copy(report = report)
        }
    }

    // --- Messenger ---
    /** Each signed-in session's chat (its socket commands and presence), made once a session. */
    private val chats = java.util.WeakHashMap<Session, AccountChat>()

    /** The chat of a session that holds a chat session; null without one. */
    internal fun chatFor(session: Session): AccountChat? =
        session.chatSession?.let { synchronized(chats) { chats.getOrPut(session) { AccountChat(session) } } }

    /** The messenger while [screen] (the current one by default) shows it for this session. */
    internal fun messengerFor(session: Session, screen: SessionScreen = mutableScreen.value): SessionScreen.Messenger? =
        (screen as? SessionScreen.Messenger)?.takeIf { it.home.session === session }

    /** Conference calls of the signed-in account; bound to its chat while the account socket serves it. */
    val messengerCalls = MessengerCalls(app, viewModelScope, settings)

    /** Voice notes and photos of chat messages, private to the server's address and the session. */
    internal val chatVoice = ChatVoiceFiles(app, endpoint)
    internal val chatPhotos = ChatPhotos(app, endpoint, chatVoice)

    /** The text outbox of a session: drafts waiting for the server, kept per account. */
    internal fun chatOutbox(session: Session) = ChatTextOutbox(database.chatTextOutbox(), endpoint, session)

    /** Reloads the shown tab's list, or the open conversation's newest (or, [older], earlier) page. */
    fun refreshMessenger(older: Boolean = false) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val chat = chatFor(current.home.session) ?: return
        val cursor = current.messages.firstOrNull()
        val refreshing = current.copy(refreshing = true)
        mutableScreen.value = refreshing
        viewModelScope.launch { applyMessengerRefresh(older, current.conversation, refreshing, chat, cursor) }
    }

    fun loadOlderMessengerMessages() = refreshMessenger(older = true)

    fun retryMessengerFailure(screen: SessionScreen.Messenger) {
        if (mutableScreen.value !== screen) return
        mutableScreen.value = screen.copy(failed = false)
        refreshMessenger()
    }

    fun selectMessengerTab(tab: MessengerTab) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        if (current.tab == tab) return
        mutableScreen.value = current.copy(tab = tab)
        refreshMessenger()
    }

    /** Opens a conversation with an empty history; its newest page loads and is marked read. */
    fun openChatConversation(chat: ChatConversation) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        mutableScreen.value = current.copy(
            conversation = chat, messages = emptyList(), pending = emptyList(), hasOlderMessages = false,
            olderMessagesError = false, typingAuthors = emptyMap(), composer = androidx.compose.ui.text.input.TextFieldValue(), replyTo = null,
        )
        refreshMessenger()
    }

    /** Back: an open conversation returns to the lists; the lists (or [returnHome]) return home. */
    fun closeMessenger(returnHome: Boolean = false) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        if (current.conversation == null || returnHome) {
            mutableScreen.value = current.home
            return
        }
        mutableScreen.value = current.copy(
            conversation = null, messages = emptyList(), pending = emptyList(), hasOlderMessages = false,
            typingAuthors = emptyMap(), replyTo = null, groupPanel = null,
        )
        refreshMessenger()
    }

    /** The conversation's queued texts, shown after its history until the server confirms them. */
    internal suspend fun loadPendingChat(session: Session, conversation: String) {
        val queued = chatOutbox(session).forConversation(conversation)
        val messenger = messengerFor(session)?.takeIf { it.conversation?.id == conversation } ?: return
        mutableScreen.value = messenger.copy(pending = queued)
    }

    /** The typing signal being sent; a lost chat socket cancels it. */
    internal var sendTypingJob: kotlinx.coroutines.Job? = null

    internal fun clearTypingAuthors(session: Session) {
        val messenger = messengerFor(session) ?: return
        mutableScreen.value = messenger.copy(typingAuthors = emptyMap())
    }

    /** The communities tab's list again, after the server tells of a change. */
    internal suspend fun refreshCommunityDirectory(chat: AccountChat) {
        val communities = chat.communities() ?: return
        val messenger = messengerFor(chat.session) ?: return
        mutableScreen.value = messenger.copy(
            communities = communities,
            community = communities.firstOrNull { it.id == messenger.community?.id },
        )
    }

    /** The attachment menu: null closes it; otherwise whether the keyboard was up when it opened. */
    fun setChatAttachmentMenu(restoreIme: Boolean?) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        mutableScreen.value = current.copy(attachmentMenuRestoreIme = restoreIme)
    }

    fun closeChatAttachmentMenu() = setChatAttachmentMenu(null)

    /** Sets (or, with null, drops) the message the next text replies to; false when it can't be. */
    fun replyToChatMessage(message: ChatMessage?): Boolean {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return false
        if (message != null && (current.conversation?.id != message.conversationId || message.removed)) return false
        mutableScreen.value = current.copy(replyTo = message)
        return true
    }

    /** Monotonic time of the last typing signal sent. */
    internal var lastTypingSent = 0L

    /** The composer's text; typing tells the conversation, at most every 250 ms. */
    fun setChatComposer(value: TextFieldValue) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val conversation = current.conversation ?: return
        mutableScreen.value = current.copy(composer = value)
        if (value.text == current.composer.text || value.text.isEmpty()) return
        val chat = chatFor(current.home.session) ?: return
        if (sendTypingJob?.isActive == true) return
        val elapsed = (System.nanoTime() - lastTypingSent) / 1_000_000
        sendTypingJob = viewModelScope.launch {
            SendChatTypingAction(elapsed, this@SessionViewModel, current.home.session, conversation.id, chat).run()
        }
    }

    /** Queues the composer's text (with its reply, photos and voice) in the outbox, which sends it. */
    fun sendChatMessage() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val conversation = current.conversation ?: return
        if (current.savingDraft) return
        val text = current.composer.text.trim()
        if (text.isEmpty() && current.photoDrafts.isEmpty() && current.voiceDraft == null) return
        val sending = current.copy(savingDraft = true, sendError = null)
        mutableScreen.value = sending
        val session = current.home.session
        viewModelScope.launch {
            SendChatMessageAction(chatOutbox(session), conversation, text, sending, this@SessionViewModel, session).run()
        }
    }

    /** A failed text goes back to the outbox's queue. */
    fun retryChatText(id: String) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        viewModelScope.launch { chatOutbox(current.home.session).retry(id) }
    }

    /** Edits the message to [text], or with null deletes it. */
    fun changeChatMessage(message: ChatMessage, text: String?) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val conversation = current.conversation ?: return
        val chat = chatFor(current.home.session) ?: return
        mutableScreen.value = current.copy(mutatingMessage = true, sendError = null)
        viewModelScope.launch { changeChatMessage(chat, conversation, message, text, this@SessionViewModel, current.home.session) }
    }

    /** The contacts tab opens (or creates) the direct chat with a contact. */
    fun openChatContact(contact: ChatContact) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val chat = chatFor(current.home.session) ?: return
        if (current.loading) return
        val loading = current.copy(loading = true)
        mutableScreen.value = loading
        viewModelScope.launch { openChatContact(this@SessionViewModel, chat, contact, loading) }
    }

    /** A chat photo from the server (cached for the session). */
    suspend fun loadChatPhoto(session: Session, url: String, offline: Boolean): File =
        chatPhotos.load(session, url, offline) ?: throw IOException("chat photo unavailable")

    /** A voice message from the server (cached for the session). */
    suspend fun loadChatVoice(session: Session, url: String, offline: Boolean): File =
        chatPhotos.loadVoice(session, url, offline) ?: throw IOException("chat voice unavailable")

    /** A photo prepared here and not yet sent. */
    fun localChatPhoto(session: Session, id: String): File =
        chatPhotos.file(session, id) ?: throw IOException("chat photo draft missing")

    /** A voice note recorded here and not yet sent. */
    fun localChatVoice(session: Session, id: String): File? = chatVoice.file(session, id)

    /** Whether the device can give photos to a chat (it has a camera or a picker). */
    val canAttachChatPhotos: Boolean get() = true

    /** Prepares picked or taken photos as the open conversation's drafts (at most ten). */
    fun attachChatPhotos(uris: List<Uri>, cameraFile: File?) {
        val current = mutableScreen.value as? SessionScreen.Messenger
        val conversation = current?.conversation
        if (current == null || conversation == null || current.preparingPhotos) {
            cameraFile?.delete()
            return
        }
        mutableScreen.value = current.copy(preparingPhotos = true, sendError = null)
        val room = (chatPhotoLimit - current.photoDrafts.size).coerceAtLeast(0)
        viewModelScope.launch { attachChatPhotosJob(uris.take(room), current.home.session, conversation, cameraFile) }
    }

    /** Drops a photo draft from the composer and its prepared file. */
    fun removeDraft(id: String) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        mutableScreen.value = current.copy(photoDrafts = current.photoDrafts - id)
        viewModelScope.launch { chatPhotos.remove(current.home.session, listOf(id)) }
    }

    /** Bumped by each voice start or stop, so that a late result of an older one is dropped. */
    internal var voiceGeneration = 0L
    internal var voiceRecording: ChatVoiceRecording? = null

    internal fun recordChatVoice(session: Session): ChatVoiceRecording = chatVoice.start(session)

    /** Starts recording a voice message in the open conversation. */
    fun startChatVoice() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val conversation = current.conversation ?: return
        if (current.voiceBusy || current.voiceRecordingSince != null || voiceRecording != null) return
        val generation = ++voiceGeneration
        mutableScreen.value = current.copy(voiceBusy = true, sendError = null)
        viewModelScope.launch { startChatVoice(generation, current.home.session, conversation) }
    }

    /** Ends the recording: [keep] makes it the composer's voice draft, otherwise it is dropped. */
    fun stopChatVoice(keep: Boolean) {
        val capture = voiceRecording ?: return
        voiceRecording = null
        val current = mutableScreen.value as? SessionScreen.Messenger
        val conversation = current?.conversation
        val generation = ++voiceGeneration
        if (current == null || conversation == null) {
            viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) { capture.end(false) }
            return
        }
        mutableScreen.value = current.copy(voiceRecordingSince = null, voiceBusy = keep)
        viewModelScope.launch { stopChatVoice(generation, current.home.session, conversation, capture, keep) }
    }

    /** The microphone was refused. */
    fun chatVoiceError() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        mutableScreen.value = current.copy(sendError = R.string.messenger_voice_error)
    }

    /** Drops the composer's voice draft and its file. */
    fun removeChatVoice() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val voice = current.voiceDraft ?: return
        mutableScreen.value = current.copy(voiceDraft = null)
        viewModelScope.launch(kotlinx.coroutines.Dispatchers.IO) { deleteChatVoiceFile(this@SessionViewModel, current.home.session, voice) }
    }

    /** The group's panel over the open conversation. */
    fun openMessengerGroupPanel() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        if (current.conversation?.hasGroupInfo != true) return
        val chat = chatFor(current.home.session) ?: return
        mutableScreen.value = current.copy(groupPanel = MessengerGroupPanel(loadingContacts = true))
        // The contacts the group can invite.
        viewModelScope.launch {
            val contacts = chat.contacts()
            val latest = messengerFor(current.home.session) ?: return@launch
            val panel = latest.groupPanel ?: return@launch
            mutableScreen.value = latest.copy(groupPanel = panel.copy(contacts = contacts.orEmpty(), loadingContacts = false, contactsFailed = contacts == null))
        }
    }

    fun closeMessengerGroupPanel() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        mutableScreen.value = current.copy(groupPanel = null)
    }

    /** Renames and describes the open group (its administrator only). */
    fun editMessengerGroup(name: String, description: String) = messengerGroupChange { chat, group -> chat.editGroup(group, name, description) }

    /** Adds the chosen contacts to the open group. */
    fun inviteMessengerGroup(members: Set<String>) = messengerGroupChange { chat, group -> chat.inviteGroupMembers(group, members) }

    private fun messengerGroupChange(change: suspend (AccountChat, ChatConversation) -> ChatConversation?) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val group = current.conversation ?: return
        val panel = current.groupPanel?.takeUnless { it.saving } ?: return
        mutableScreen.value = current.copy(groupPanel = panel.copy(saving = true, failed = false))
        viewModelScope.launch { applyMessengerGroupChange(change, current.home.session, group) }
    }

    /** Leaves the open group; on success the lists show again without it. */
    fun leaveMessengerGroup() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val group = current.conversation ?: return
        val chat = chatFor(current.home.session) ?: return
        val panel = current.groupPanel ?: MessengerGroupPanel()
        mutableScreen.value = current.copy(groupPanel = panel.copy(saving = true, failed = false))
        viewModelScope.launch {
            val left = chat.leaveGroup(group)
            val latest = messengerFor(current.home.session)?.takeIf { it.conversation?.id == group.id } ?: return@launch
            if (!left) {
                mutableScreen.value = latest.copy(groupPanel = latest.groupPanel?.copy(saving = false, failed = true))
                return@launch
            }
            mutableScreen.value = latest.copy(groupPanel = null, conversations = latest.conversations.filter { it.id != group.id })
            closeMessenger()
        }
    }

    /** Calls the conversation (a conference in its room). */
    fun dialMessenger(conversation: ChatConversation) = messengerCalls.start(conversation)

    /** Joins the call a history card tells of. */
    fun joinMessengerCallFromHistory(message: ChatMessage) = messengerCalls.openHistory(message)

    /** What a community change gives: the community as the server has it, and the panel next shown (null closes it). */
    data class CommunityChange(val community: ChatCommunity, val panel: MessengerCommunityPanel?)

    /** The messenger while it still shows [panel] (the same panel, not a later one). */
    internal fun activeCommunityPanel(session: Session, panel: MessengerCommunityPanel): SessionScreen.Messenger? =
        messengerFor(session)?.takeIf { it.communityPanel?.id == panel.id }

    /** Runs one change of the open community panel; the panel saves until the server answers. */
    private fun communityChange(
        channel: String? = null,
        change: suspend (AccountChat, ChatCommunity?, MessengerCommunityPanel) -> CommunityChange?,
    ) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val panel = current.communityPanel?.takeUnless { it.saving } ?: return
        val saving = panel.copy(saving = true, failed = false, channelId = channel ?: panel.channelId)
        val shown = current.copy(communityPanel = saving)
        mutableScreen.value = shown
        viewModelScope.launch { applyCommunityChange(change, current.home.session, shown, saving) }
    }

    /** The Communities tab's create button: the create page, with the contacts to choose from. */
    fun startMessengerCommunity() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        mutableScreen.value = current.copy(community = null, communityPanel = MessengerCommunityPanel(page = CommunityPage.Create))
        loadCommunityContacts()
    }

    /** A community's details: its channels and members. */
    fun openCommunity(community: ChatCommunity) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val chat = chatFor(current.home.session) ?: return
        val panel = MessengerCommunityPanel(loading = true)
        mutableScreen.value = current.copy(community = community, communityPanel = panel)
        viewModelScope.launch {
            val members = chat.communityMembers(community, null)
            val latest = activeCommunityPanel(current.home.session, panel) ?: return@launch
            val shown = latest.communityPanel ?: return@launch
            mutableScreen.value = latest.copy(communityPanel = shown.copy(members = members ?: shown.members, loading = false, failed = members == null))
        }
    }

    /** Another page of the community panel; a channel's page reads the channel's members. */
    fun showCommunityPage(page: CommunityPage, channel: String? = null) {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val panel = current.communityPanel ?: return
        val community = current.community
        val next = panel.copy(page = page, channelId = channel ?: panel.channelId, failed = false)
        mutableScreen.value = current.copy(communityPanel = next)
        if (page == CommunityPage.Invite && next.contacts == null) loadCommunityContacts()
        val chat = chatFor(current.home.session) ?: return
        if (page == CommunityPage.Channel && community != null && next.channelId != null) viewModelScope.launch {
            val members = chat.communityMembers(community, next.channelId)
            val latest = activeCommunityPanel(current.home.session, next) ?: return@launch
            val shown = latest.communityPanel ?: return@launch
            mutableScreen.value = latest.copy(communityPanel = shown.copy(channelMembers = members ?: shown.channelMembers, failed = members == null))
        }
    }

    /** Closes the page over the details, or the details (or create page) themselves. */
    fun closeCommunityPanel() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val panel = current.communityPanel ?: return
        mutableScreen.value = when (panel.page) {
            CommunityPage.Edit, CommunityPage.Invite, CommunityPage.Channel -> current.copy(communityPanel = panel.copy(page = CommunityPage.Info, failed = false))
            CommunityPage.Info, CommunityPage.Create -> current.copy(communityPanel = null, community = null)
        }
    }

    /** The contacts a community (or channel) can invite. */
    fun loadCommunityContacts() {
        val current = mutableScreen.value as? SessionScreen.Messenger ?: return
        val chat = chatFor(current.home.session) ?: return
        val panel = current.communityPanel ?: return
        viewModelScope.launch {
            val contacts = chat.contacts()
            val latest = activeCommunityPanel(current.home.session, panel) ?: return@launch
            val shown = latest.communityPanel ?: return@launch
            mutableScreen.value = latest.copy(communityPanel = shown.copy(contacts = contacts ?: shown.contacts, failed = contacts == null))
        }
    }

    fun createMessengerCommunity(name: String, description: String, selected: Set<String>) =
        communityChange { chat, _, panel -> chat.createMessengerCommunity(panel, name, description, selected) }

    fun editMessengerCommunity(name: String, description: String) =
        communityChange { chat, community, panel -> editMessengerCommunity(chat, community, panel, name, description) }

    fun addMessengerCommunityChannel(name: String) =
        communityChange { chat, community, panel -> SessionViewModelAddMessengerCommunityChannel(name)(chat, community, panel) }

    fun renameMessengerCommunityChannel(name: String) =
        communityChange { chat, community, panel -> renameMessengerCommunityChannel(chat, community, panel, name) }

    /** Deletes [channel] (or the channel whose settings are open). */
    fun deleteMessengerCommunityChannel(channel: String? = null) =
        communityChange(channel) { chat, community, panel -> chat.deleteMessengerCommunityChannel(community, panel) }

    fun inviteMessengerCommunityMembers(selected: Set<String>, inChannel: Boolean = false) =
        communityChange { chat, community, panel -> inviteMessengerCommunityMembers(chat, community, panel, inChannel, selected) }

    /** Removes a member from the community, or with [inChannel] from the open channel. */
    fun removeMessengerCommunityMember(member: ChatMember, inChannel: Boolean) =
        communityChange { chat, community, panel -> CommunityMemberRemoval(inChannel, member)(chat, community, panel) }

    /**
     * A tapped call notice: once the app is neither starting nor busy, the messenger opens and,
     * when the session's chat socket is connected, the invite shows (or that call is restored).
     */
    suspend fun openNotifiedCall(room: String) {
        val screen = mutableScreen.first { openNotifiedCallStart(it) }
        val home = screen.accountHome ?: return
        val chat = chatFor(home.session) ?: return
        if (messengerFor(home.session, screen) == null) openMessenger()
        if (isNotifiedCallConnected(chat, home.session) == true) messengerCalls.openNotifiedInvitation(chat, room)
    }

    /** A tapped chat notice: its conversation opens in the messenger, unless the open messenger is busy. */
    suspend fun openNotifiedChat(notice: ChatMessageNotice) {
        val screen = mutableScreen.first { openNotifiedChatStart(it) }
        val home = screen.accountHome ?: return
        if (!openNotifiedChatSource(home.session, screen)) return
        if (messengerFor(home.session, screen) == null) openMessenger()
        val messenger = mutableScreen.first { messengerFor(home.session, it)?.refreshing != true }
        messengerFor(home.session, messenger)?.conversations?.firstOrNull { it.id == notice.conversation }?.let(::openChatConversation)
    }

    // --- Notes and store tasks ---
    /** The notes socket helper of the signed-in session; the account connection binds its socket. */
    private var accountNotes: AccountNotes? = null

    internal fun notesFor(session: Session): AccountNotes =
        accountNotes?.takeIf { it.session === session } ?: AccountNotes(session).also { accountNotes = it }

    /** Note photos: prepared (scaled, watermarked) copies of picked or shared images. */
    internal val notePhotos = CulinaryPhotoFiles(app, endpoint, "notes/photos", noteAttachment = true)

    /** The running thread load; a comment send waits for it so it can't overwrite merged comments. */
    internal var noteThreadJob: kotlinx.coroutines.Job? = null

    /** Images shared into the app (MainActivity's share intent), waiting for a note draft. */
    val incomingNoteImages = MutableStateFlow<SharedNoteImages?>(null)

    /** Bumped by each share, so that an older share still being copied is dropped. */
    @Volatile internal var shareGeneration = 0L

    internal val storeTasks = StoreTasksRead(database.storeTasks(), api, endpoint)

    /** Shared images wait here for a signed-in screen, then open a note draft. */
    init {
        viewModelScope.launch { deliverSharedNoteImages() }
    }

    /** Reads the first page of notes again, keeping the list shown until it arrives. */
    fun refreshNotes() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val loading = view.copy(loading = true, message = null)
        mutableScreen.value = loading
        viewModelScope.launch {
            val page = notesFor(view.home.session).page(1)
            val current = mutableScreen.value as? SessionScreen.Notes ?: return@launch
            if (current.home.session !== view.home.session) return@launch
            mutableScreen.value = current.copy(
                page = page ?: current.page,
                loading = false,
                message = if (page == null) R.string.network_error else null,
            )
        }
    }

    /** Appends the next page when the last one was full. */
    fun loadNotesNextPage() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val page = view.page?.takeIf { it.hasMore } ?: return
        mutableScreen.value = view.copy(loading = true)
        viewModelScope.launch {
            val next = notesFor(view.home.session).page(page.index + 1)
            val current = mutableScreen.value as? SessionScreen.Notes ?: return@launch
            if (current.home.session !== view.home.session) return@launch
            mutableScreen.value = current.copy(
                page = next?.let { current.page?.append(it) ?: it } ?: current.page,
                loading = false,
                message = if (next == null) R.string.network_error else null,
            )
        }
    }

    fun filterNotes(filter: NotesFilter) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        mutableScreen.value = view.copy(filter = filter)
    }

    /** Opens a note's thread, marks the note read and loads its comments. */
    fun openNote(id: String) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val note = view.page?.items?.firstOrNull { it.id == id } ?: return
        mutableScreen.value = view.copy(id = id, thread = NoteThread(id, loading = true))
        viewModelScope.launch {
            val notes = notesFor(view.home.session)
            if (!note.read && notes.markRead(id)) {
                val current = mutableScreen.value as? SessionScreen.Notes
                val page = current?.page
                if (current != null && page != null) {
                    mutableScreen.value = current.copy(
                        page = page.copy(
                            items = page.items.map { if (it.id == id) it.copy(read = true) else it },
                            unread = (page.unread - 1).coerceAtLeast(0),
                        ),
                    )
                }
            }
        }
        refreshNoteThread()
    }

    fun closeNote() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        stopNoteVoice(false)
        view.thread?.takeIf { !it.sending }?.let { discardNoteCommentMedia(it, this, view.home.session) }
        mutableScreen.value = view.copy(id = null, thread = null)
    }

    /** Loads the open thread's comments again. */
    fun refreshNoteThread() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        val loading = view.copy(thread = thread.copy(loading = true))
        mutableScreen.value = loading
        noteThreadJob = viewModelScope.launch { applyNoteThreadRefresh(notesFor(view.home.session), thread, loading) }
    }

    fun editNoteComment(text: String) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        mutableScreen.value = view.copy(thread = thread.copy(draft = text, sendError = null))
    }

    /**
     * Sends the open thread's comment (text, photos, voice): over the socket or the verified
     * comment route with a signed chat session, else as the REST comment (which answers only its
     * loopback fixture).
     */
    fun sendNoteComment() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread?.takeIf { !it.sending && !it.voiceBusy && it.recordingSince == null } ?: return
        val text = thread.draft.trim()
        if (text.isEmpty() && thread.photos.isEmpty() && thread.voice == null) return
        val session = view.home.session
        val verified = session.chatSession != null
        val operation = if (verified) null else thread.operation ?: UUID.randomUUID()
        mutableScreen.value = view.copy(thread = thread.copy(sending = true, operation = operation, sendError = null))
        viewModelScope.launch { sendNoteCommentBody(session, view, thread, verified, text, operation) }
    }

    /** Voice comments, kept apart from the chat's voice notes. */
    internal val noteVoice = ChatVoiceFiles(app, endpoint, "notes/voice")

    /** The running voice recording, and a counter that outdates the results of older ones. */
    internal var noteVoiceCapture: ChatVoiceRecording? = null
    @Volatile internal var noteVoiceGeneration = 0L

    /** Where a recording goes: the open thread, with the voice draft it had when the recording began. */
    inner class NoteVoiceTarget internal constructor(val session: Session, private val thread: UUID, val voice: ChatVoiceDraft?) {
        /** Shows the voice state while the same thread is open; false when it is gone. */
        fun update(draft: ChatVoiceDraft?, busy: Boolean, since: Long?, notice: Int?): Boolean {
            val view = mutableScreen.value as? SessionScreen.Notes ?: return false
            if (view.home.session !== session) return false
            val open = view.thread?.takeIf { it.id == thread } ?: return false
            mutableScreen.value = view.copy(thread = open.copy(voice = draft, voiceBusy = busy, recordingSince = since, mutationError = notice))
            return true
        }
    }

    private fun noteVoiceTarget(): NoteVoiceTarget? {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return null
        val thread = view.thread?.takeIf { !it.sending } ?: return null
        return NoteVoiceTarget(view.home.session, thread.id, thread.voice)
    }

    /** Starts recording a voice comment; the screen asks for RECORD_AUDIO first. */
    fun startNoteVoice() {
        if (noteVoiceCapture != null) return
        val target = noteVoiceTarget()?.takeIf { it.update(it.voice, true, null, null) } ?: return
        val generation = ++noteVoiceGeneration
        viewModelScope.launch {
            val pending = Ref.ObjectRef<ChatVoiceRecording>()
            try {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { startNoteVoiceRecording(pending, target) }
            } catch (failure: Exception) {
                if (failure is kotlinx.coroutines.CancellationException || failure !is IOException && failure !is RuntimeException) throw failure
                if (generation == noteVoiceGeneration) target.update(target.voice, false, null, R.string.messenger_voice_error)
                return@launch
            }
            val started = pending.element
            if (generation == noteVoiceGeneration && target.update(target.voice, false, started.startedAt, null)) {
                noteVoiceCapture = started
            } else {
                kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable + kotlinx.coroutines.Dispatchers.IO) { endNoteVoiceRecording(started) }
            }
        }
    }

    /** Ends the recording: kept as the comment's voice, or dropped (with the earlier voice too when [clearPrevious]). */
    fun stopNoteVoice(keep: Boolean, clearPrevious: Boolean = false) {
        val capture = noteVoiceCapture ?: return
        noteVoiceCapture = null
        val generation = ++noteVoiceGeneration
        val target = noteVoiceTarget()?.takeIf { it.update(it.voice, true, null, null) }
        viewModelScope.launch {
            if (target == null) {
                kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable + kotlinx.coroutines.Dispatchers.IO) { endNoteVoiceRecording(capture) }
            } else {
                stopNoteVoice(generation, clearPrevious, target, keep, capture)
            }
        }
    }

    /** The recording permission was refused, or (with [playback]) a voice could not be played. */
    fun noteVoiceError(playback: Boolean = false) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        mutableScreen.value = view.copy(
            thread = thread.copy(mutationError = if (playback) R.string.messenger_play_voice_error else R.string.messenger_voice_error),
        )
    }

    /** The open thread's recorded voice draft. */
    fun noteVoiceFile(id: String): File? {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return null
        return noteVoice.file(view.home.session, id)?.takeIf { it.isFile }
    }

    fun removeNoteVoice() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread?.takeIf { !it.sending } ?: return
        val voice = thread.voice ?: return
        noteVoice.file(view.home.session, voice.id)?.delete()
        mutableScreen.value = view.copy(thread = thread.copy(voice = null))
    }

    /** Adds a picked image to the open thread's comment, prepared like the notes' photos. */
    fun addNoteCommentPhoto(uri: Uri) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread?.takeIf { !it.sending } ?: return
        viewModelScope.launch { NoteCommentPhotoSave(view, this@SessionViewModel, thread) { copyPickedNotePhoto(uri) }.run() }
    }

    fun removeNoteCommentPhoto(photo: ArchiveOutput) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread?.takeIf { !it.sending } ?: return
        photo.file.delete()
        mutableScreen.value = view.copy(thread = thread.copy(photos = thread.photos - photo))
    }

    /** A copy of the open thread's photo at [reference] to hand to another app, or null. */
    internal suspend fun shareNotePhoto(thread: UUID, reference: String, comment: String?): ArchiveOutput? =
        try {
            val media = openNoteMedia(thread, reference, false, comment)
            val target = File(app.cacheDir, "notes/share/${UUID.randomUUID()}/${media.name}.jpg")
            target.parentFile?.mkdirs()
            ArchiveOutput(media.copyTo(target), "image/jpeg")
        } catch (_: IOException) {
            null
        } catch (_: AuthException) {
            null
        }

    /** Compares the open note's saved product with the product as it stands now. */
    fun compareNoteProduct() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread?.takeIf { !it.openingProduct } ?: return
        val note = view.page?.items?.firstOrNull { it.id == thread.note } ?: return
        mutableScreen.value = view.copy(thread = thread.copy(openingProduct = true, productError = null))
        viewModelScope.launch {
            val result = try {
                stock.noteProductComparison(view.home.session, note, offline = false)
            } catch (error: AuthException) {
                error
            }
            val current = mutableScreen.value as? SessionScreen.Notes ?: return@launch
            val open = current.thread?.takeIf { it.id == thread.id } ?: return@launch
            mutableScreen.value = current.copy(
                thread = if (result is NoteProductComparison) {
                    open.copy(openingProduct = false, comparison = result)
                } else {
                    open.copy(openingProduct = false, productError = (result as AuthException).reason.messageResource())
                },
            )
        }
    }

    /** Back from the instruction's practice to its lesson, where it was scrolled. */
    fun closeInstructionPractice() {
        val practice = mutableScreen.value as? SessionScreen.InstructionPractice ?: return
        mutableScreen.value = practice.lesson
    }

    fun closeNoteComparison() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        mutableScreen.value = view.copy(thread = thread.copy(comparison = null))
    }

    /**
     * The open thread's photo or voice file at [reference], downloaded once into the cache: a
     * comment's media over the verified route with a signed chat session, else the note media
     * route (served only by the loopback fixture). When it can't be had the file stays absent, so
     * the photo shows its placeholder (a tap retries) and the voice its playback error.
     */
    internal suspend fun openNoteMedia(thread: java.util.UUID, reference: String, optimize: Boolean, comment: String?): File {
        val view = mutableScreen.value as? SessionScreen.Notes ?: throw java.io.IOException("Notes are closed")
        val open = view.thread?.takeIf { it.id == thread } ?: throw java.io.IOException("The thread is closed")
        val session = view.home.session
        val voice = reference.contains("/audio/")
        val name = java.util.UUID.nameUUIDFromBytes("${open.note}|${comment.orEmpty()}|$reference".encodeToByteArray())
        val target = File(app.cacheDir, "notes/media/$name")
        if (target.isFile) return target
        target.parentFile?.mkdirs()
        val partial = File(target.path + ".part")
        try {
            if (session.chatSession != null && comment != null) {
                api.downloadVerifiedNoteMedia(session, open.note, comment, reference, voice, partial)
            } else {
                api.downloadNoteMedia(session, open.note, reference, voice, partial)
            }
            partial.renameTo(target)
        } catch (_: IOException) {
        } catch (_: AuthException) {
        } finally {
            partial.delete()
        }
        return target
    }

    /** Take, complete, decline (with a reason) or approve the open note's task. */
    fun changeNoteTask(action: NoteTaskAction, reason: String? = null) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread?.takeIf { !it.taskChanging } ?: return
        mutableScreen.value = view.copy(thread = thread.copy(taskChanging = true, taskError = null))
        viewModelScope.launch {
            val update = notesFor(view.home.session).changeTask(thread.note, action, reason)
            val current = mutableScreen.value as? SessionScreen.Notes ?: return@launch
            val open = current.thread?.takeIf { it.id == thread.id } ?: return@launch
            mutableScreen.value = current.copy(
                thread = open.copy(taskChanging = false, taskError = if (update == null) R.string.network_error else null),
            )
            if (update != null) refreshNotes()
        }
    }

    /** Pins or unpins a note for this user. */
    fun toggleNotePin(id: String) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val note = view.page?.items?.firstOrNull { it.id == id } ?: return
        viewModelScope.launch {
            val pinned = notesFor(view.home.session).togglePin(id, !note.pinned)
            val current = mutableScreen.value as? SessionScreen.Notes ?: return@launch
            val page = current.page ?: return@launch
            mutableScreen.value = if (pinned == null) {
                current.copy(message = R.string.network_error)
            } else {
                current.copy(page = page.copy(items = page.items.map { if (it.id == id) it.copy(pinned = pinned) else it }.sortedWith(noteOrder)))
            }
        }
    }

    /** Deletes one of the user's own notes. */
    fun deleteNote(id: String) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        viewModelScope.launch {
            val deleted = notesFor(view.home.session).deleteOwnNote(id)
            val current = mutableScreen.value as? SessionScreen.Notes ?: return@launch
            val page = current.page
            mutableScreen.value = if (!deleted || page == null) {
                current.copy(message = R.string.network_error)
            } else {
                current.copy(
                    id = current.id.takeIf { it != id },
                    thread = current.thread?.takeIf { it.note != id },
                    page = page.copy(items = page.items.filter { it.id != id }),
                )
            }
        }
    }

    /** Opens the forward sheet of the open note and loads the recipient directory. */
    fun openNoteForward() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        val forward = NoteForward()
        mutableScreen.value = view.copy(thread = thread.copy(forward = forward, forwardedCount = null))
        viewModelScope.launch {
            val directory = try {
                api.noteDirectory(view.home.session)
            } catch (error: AuthException) {
                updateNoteForward(forward) { it.copy(loading = false, error = error.reason.messageResource()) }
                return@launch
            }
            updateNoteForward(forward) { it.copy(directory = directory, loading = false) }
        }
    }

    private fun updateNoteForward(forward: NoteForward, change: (NoteForward) -> NoteForward) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        val open = thread.forward?.takeIf { it.id == forward.id } ?: return
        mutableScreen.value = view.copy(thread = thread.copy(forward = change(open)))
    }

    fun closeNoteForward() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        mutableScreen.value = view.copy(thread = thread.copy(forward = null))
    }

    fun selectNoteForwardRecipient(id: String) {
        val forward = (mutableScreen.value as? SessionScreen.Notes)?.thread?.forward ?: return
        updateNoteForward(forward) {
            val selected = if (id in it.selected) it.selected - id else it.selected + id
            it.copy(selected = selected, selfSave = selected.isEmpty())
        }
    }

    /** Ticks or unticks every recipient of one store. */
    fun selectNoteForwardStore(code: String) {
        val forward = (mutableScreen.value as? SessionScreen.Notes)?.thread?.forward ?: return
        updateNoteForward(forward) {
            val members = it.recipients.filter { recipient -> recipient.store == code }.map(NoteRecipient::id).toSet()
            val selected = if (it.selected.containsAll(members)) it.selected - members else it.selected + members
            it.copy(selected = selected, selfSave = selected.isEmpty())
        }
    }

    /** "Себе": while nobody is ticked, the note can be saved for the user instead. */
    fun toggleNoteForwardSelf() {
        val forward = (mutableScreen.value as? SessionScreen.Notes)?.thread?.forward ?: return
        updateNoteForward(forward) { if (it.selected.isEmpty()) it.copy(selfSave = !it.selfSave) else it }
    }

    /** Forwards the open note to the chosen recipients, or to the user alone with self-save. */
    fun sendNoteForward() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        val forward = thread.forward?.takeIf { !it.sending && !it.loading && (it.selfSave || it.selected.isNotEmpty()) } ?: return
        val recipients = forward.selected.ifEmpty { setOf(view.home.session.profile.id) }
        updateNoteForward(forward) { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            val count = notesFor(view.home.session).forwardNote(thread.note, recipients)
            if (count == null) {
                updateNoteForward(forward) { it.copy(sending = false, error = R.string.network_error) }
                return@launch
            }
            val current = mutableScreen.value as? SessionScreen.Notes ?: return@launch
            val open = current.thread?.takeIf { it.id == thread.id } ?: return@launch
            mutableScreen.value = current.copy(thread = open.copy(forward = null, forwardedCount = count))
            refreshNotes()
        }
    }

    fun closeNotes() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        mutableScreen.value = view.home
    }

    /** Opens an empty note draft from the notes list. */
    fun openBlankNote() {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        mutableScreen.value = SessionScreen.NoteDraft(view.home, NoteCreation(emptyList()), source = view)
    }

    /** A draft holding the images shared into the app, over whatever screen the session shows. */
    internal suspend fun openSharedNote(session: Session, images: SharedNoteImages) {
        val prepared = mutableListOf<ArchiveOutput>()
        val opened = kotlin.jvm.internal.Ref.BooleanRef()
        try {
            prepareSharedNotePhotos(images, session, prepared)
            val current = mutableScreen.value
            val home = current.accountHome?.takeIf { it.session === session } ?: return
            mutableScreen.value = SessionScreen.NoteDraft(home, NoteCreation(prepared), source = current)
            opened.element = true
        } finally {
            discardSharedNoteFiles(images, opened, prepared)
        }
    }

    fun editNoteDraft(form: NoteCreation) {
        val draft = mutableScreen.value as? SessionScreen.NoteDraft ?: return
        if (!draft.sending) mutableScreen.value = draft.copy(form = form, message = null)
    }

    /** Sends the draft as a note; the notes REST call answers only its loopback fixture. */
    fun sendNoteDraft() {
        val draft = mutableScreen.value as? SessionScreen.NoteDraft ?: return
        if (draft.sending || !draft.form.canSend) return
        val sending = draft.copy(sending = true, message = null)
        mutableScreen.value = sending
        viewModelScope.launch {
            val session = draft.home.session
            try {
                val directory = api.noteDirectory(session)
                val id = api.createNote(session, draft.form, directory, draft.home.storeTitle.orEmpty(), NoteProduct("", "", null), "", null)
                notifyNoteRecipients(session, notesFor(session), id)
                if (mutableScreen.value === sending) {
                    draft.form.photos.forEach { it.file.delete() }
                    mutableScreen.value = SessionScreen.Notes(draft.home)
                    refreshNotes()
                }
            } catch (error: AuthException) {
                if (mutableScreen.value === sending) {
                    mutableScreen.value = sending.copy(sending = false, message = error.reason.messageResource())
                }
            }
        }
    }

    /** Leaves the draft for the screen it was opened from; its photos are deleted. */
    fun closeNoteDraft() {
        val draft = mutableScreen.value as? SessionScreen.NoteDraft ?: return
        if (draft.sending) return
        draft.form.photos.forEach { it.file.delete() }
        mutableScreen.value = draft.source ?: draft.home
    }

    /**
     * Images another app shared into this one (MainActivity's share intent): copied once a session
     * is signed in (after the sign-in form if need be), then handed to a note draft.
     */
    fun receiveSharedNoteImages(uris: List<android.net.Uri>) {
        val generation = ++shareGeneration
        viewModelScope.launch {
            val owner = mutableScreen.first { it.accountHome != null }.accountHome?.session ?: return@launch
            receiveSharedNoteImagesJob(generation, owner, uris)
        }
    }

    /** Hands shared images to a note draft once a signed-in screen can take them. */
    private suspend fun deliverSharedNoteImages() {
        val pairing = SharedNotePairing()
        kotlinx.coroutines.flow.combine(mutableScreen, incomingNoteImages) { screen, images -> pairing(screen, images) }
            .collect(SharedNoteCollector(this))
    }

    /** Copies shared images (the first five) into files of their own for the note image store. */
    internal fun collectNoteImages(uris: List<android.net.Uri>, collected: MutableList<NoteImage>, store: NoteImageStore) {
        val files = mutableListOf<File>()
        try {
            copySharedNoteImages(uris, files)
        } finally {
            collected += files.map(::NoteImage)
        }
    }

    /** Copies one picked or shared image into the app's cache; IOException when it can't be read. */
    internal fun copyPickedNotePhoto(uri: android.net.Uri): File {
        val target = File(app.cacheDir, "notes/shared/${java.util.UUID.randomUUID()}")
        if (target.parentFile?.let { it.isDirectory || it.mkdirs() } != true) throw java.io.IOException("No cache folder")
        val input = app.contentResolver.openInputStream(uri) ?: throw java.io.IOException("Nothing to read at $uri")
        try {
            input.use { source -> target.outputStream().use { source.copyTo(it) } }
        } catch (error: java.io.IOException) {
            target.delete()
            throw error
        }
        return target
    }

    /** The store tasks assigned to this user: the saved list at once, then the server's. */
    fun refreshStoreTasks() {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        mutableScreen.value = view.copy(loading = true, message = null)
        viewModelScope.launch { refreshLiveTasks(view.home.session) }
    }

    internal suspend fun refreshLiveTasks(session: Session) {
        val saved = storeTasks.saved(session)
        (mutableScreen.value as? SessionScreen.Tasks)?.takeIf { it.home.session === session && it.tasks.isEmpty() }?.let {
            mutableScreen.value = it.copy(tasks = saved)
        }
        val (tasks, message) = try {
            storeTasks.refresh(session) to null
        } catch (error: AuthException) {
            null to error.reason.messageResource()
        }
        val current = mutableScreen.value as? SessionScreen.Tasks ?: return
        if (current.home.session !== session) return
        mutableScreen.value = current.copy(
            tasks = tasks ?: if (message == R.string.access_denied) emptyList() else current.tasks,
            loading = false,
            message = message,
        )
    }

    internal fun filterStoreTasks(filter: StoreTaskFilter) {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        mutableScreen.value = view.copy(filter = filter)
    }

    fun selectStoreTask(task: AssignedStoreTask?) {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        val opened = view.copy(selected = task, report = null, catalog = null, isSaving = false, errorRes = null)
        mutableScreen.value = opened
        if (task != null) viewModelScope.launch { openStoreTask(opened, task) }
    }

    fun closeStoreTasks() {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        view.creation?.let { closeStoreTaskPhotos(it, this, view) }
        mutableScreen.value = when {
            view.creation != null -> view.copy(creation = null)
            view.selected != null -> view.copy(selected = null, report = null, catalog = null, isSaving = false, errorRes = null)
            else -> view.home
        }
    }

    /** Opens the store task form and loads its stores and executors (a loopback-fixture call). */
    fun openStoreTaskCreation() {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        val flow = StoreTaskCreateFlow()
        mutableScreen.value = view.copy(creation = flow)
        viewModelScope.launch {
            val (stores, executors) = try {
                coroutineScope { DirectoryLoader(this@SessionViewModel, view.home.session).load(this) }
            } catch (error: AuthException) {
                updateStoreTaskCreation(flow) { it.copy(loading = false, message = error.reason.messageResource()) }
                return@launch
            }
            updateStoreTaskCreation(flow) { it.copy(stores = stores, executors = executors, loading = false) }
        }
    }

    private fun updateStoreTaskCreation(flow: StoreTaskCreateFlow, change: (StoreTaskCreateFlow) -> StoreTaskCreateFlow) {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        val open = view.creation?.takeIf { it.id == flow.id } ?: return
        mutableScreen.value = view.copy(creation = change(open))
    }

    internal fun editStoreTaskCreation(form: StoreTaskCreation) {
        val flow = (mutableScreen.value as? SessionScreen.Tasks)?.creation ?: return
        updateStoreTaskCreation(flow) { if (it.sending) it else it.copy(form = form, message = null) }
    }

    /** Creates the store task from the form, then reads the task list again. */
    fun sendStoreTaskCreation() {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        val flow = view.creation?.takeIf { !it.sending && it.form.complete } ?: return
        updateStoreTaskCreation(flow) { it.copy(sending = true, message = null) }
        viewModelScope.launch {
            try {
                api.createStoreTask(view.home.session, flow.form, emptyList())
            } catch (error: AuthException) {
                updateStoreTaskCreation(flow) { it.copy(sending = false, message = error.reason.messageResource()) }
                return@launch
            }
            val current = mutableScreen.value as? SessionScreen.Tasks ?: return@launch
            if (current.creation?.id == flow.id) mutableScreen.value = current.copy(creation = null)
            refreshStoreTasks()
        }
    }

    // --- Store task report: OpenStoreTask, RunSaveStoreTaskPhoto, TaskReportAttachments ---
    /** The report drafts (marked articles, photos) of the tasks assigned to this user. */
    internal val taskReports = StoreTaskReportDrafts(database, endpoint)

    /** Report photos taken for a task; the draft names them, and the report sends them. */
    internal val taskReportPhotos = CulinaryPhotoFiles(app, endpoint, "tasks/photos", reportEvidence = true)

    /** Photos of the task creation form (closeStoreTaskPhotos deletes them). */
    internal val taskCreationPhotos = CulinaryPhotoFiles(app, endpoint, "tasks/creation", reportEvidence = true)

    /** The report photos the server lists for a task. */
    internal val taskReportMedia = TaskReportMedia(app.cacheDir, api, endpoint)

    private val taskReportSender by lazy { StoreTaskReportSender(api, storeTasks, taskReports, taskReportPhotos, endpoint) }

    /** Applies [change] to the store tasks of [session] while task [taskId] is the open one. */
    internal fun updateStoreTask(session: Session, taskId: String, change: (SessionScreen.Tasks) -> SessionScreen.Tasks) {
        val view = activeStoreTasks(session) ?: return
        if (view.selected?.id == taskId) mutableScreen.value = change(view)
    }

    /** Marks or unmarks an article of the open task in its report draft. */
    fun toggleStoreTaskArticle(article: String) {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        val task = view.selected ?: return
        val session = view.home.session
        viewModelScope.launch {
            try {
                val report = taskReports.toggle(session, task, article)
                updateStoreTask(session, task.id) { it.copy(report = report, errorRes = null) }
            } catch (error: IOException) {
                updateStoreTask(session, task.id) { it.copy(errorRes = R.string.storage_error) }
            } catch (error: android.database.sqlite.SQLiteException) {
                updateStoreTask(session, task.id) { it.copy(errorRes = R.string.storage_error) }
            }
        }
    }

    /** A photo from the report's camera: prepared, then attached to the open task's draft. */
    fun saveStoreTaskPhoto(source: File) {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        val task = view.selected?.takeIf { !view.isSaving } ?: return
        val session = view.home.session
        updateStoreTask(session, task.id) { it.copy(isSaving = true, errorRes = null) }
        viewModelScope.launch {
            // The prepared photo stays uncommitted until the draft names it; otherwise it is deleted.
            val uncommitted = kotlin.jvm.internal.Ref.ObjectRef<String?>()
            try {
                uncommitted.element = taskReportPhotos.prepare(session, source, Date())
                runSaveStoreTaskPhoto(session, task, uncommitted.element ?: throw IOException("Task photo not prepared"), uncommitted)
            } catch (error: IOException) {
                updateStoreTask(session, task.id) { it.copy(isSaving = false, errorRes = R.string.culinary_photo_error) }
            } catch (error: android.database.sqlite.SQLiteException) {
                updateStoreTask(session, task.id) { it.copy(isSaving = false, errorRes = R.string.storage_error) }
            } finally {
                uncommitted.element?.let { taskReportPhotos.file(session, it)?.delete() }
            }
        }
    }

    fun storeTaskPhotoError() {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        mutableScreen.value = view.copy(errorRes = R.string.culinary_photo_error)
    }

    /** Removes a photo from the open task's draft and deletes its file. */
    fun removeStoreTaskPhoto(photo: String) {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        val task = view.selected ?: return
        val session = view.home.session
        viewModelScope.launch {
            try {
                val report = taskReports.remove(session, task, photo)
                taskReportPhotos.file(session, photo)?.delete()
                updateStoreTask(session, task.id) { it.copy(report = report) }
            } catch (error: IOException) {
                updateStoreTask(session, task.id) { it.copy(errorRes = R.string.storage_error) }
            } catch (error: android.database.sqlite.SQLiteException) {
                updateStoreTask(session, task.id) { it.copy(errorRes = R.string.storage_error) }
            }
        }
    }

    /** Sends the open task's report (a loopback-fixture call), then shows the task as the server has it. */
    fun sendStoreTaskReport() {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return
        val task = view.selected?.takeIf { !view.sendingReport } ?: return
        val session = view.home.session
        mutableScreen.value = view.copy(sendingReport = true, message = null)
        viewModelScope.launch {
            val (tasks, message) = try {
                taskReportSender.submit(session, task) to null
            } catch (error: AuthException) {
                null to error.reason.messageResource()
            } catch (error: IOException) {
                null to R.string.network_error
            }
            val current = activeStoreTasks(session) ?: return@launch
            val sent = tasks?.firstOrNull { it.id == task.id }
            mutableScreen.value = current.copy(tasks = tasks ?: current.tasks, selected = sent ?: current.selected, sendingReport = false, message = message)
            if (sent != null) openStoreTask(mutableScreen.value as SessionScreen.Tasks, sent)
        }
    }

    /** A report photo the server lists for the open task, from the cache or downloaded. */
    internal suspend fun attachedStoreTaskPhoto(path: String): File? {
        val view = mutableScreen.value as? SessionScreen.Tasks ?: return null
        val task = view.selected ?: return null
        return try {
            taskReportMedia.photo(view.home.session, task, path, view.home.offline)
        } catch (error: AuthException) {
            null
        } catch (error: IOException) {
            null
        }
    }

    internal suspend fun shareAttachedStoreTaskPhoto(path: String, file: File): ArchiveOutput? = archiveOutputs.photo(file)

    internal fun canSearchAttachedStoreTaskPhoto(path: String): Boolean =
        mutableScreen.value.accountHome?.session?.profile?.canSearch == true

    /** The product of a barcode read from a report photo, in the saved catalog. */
    internal suspend fun lookupAttachedStoreTaskPhoto(path: String, code: String): CatalogProduct? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        return catalog.byBarcode(session, code)
    }

    // The thread's photo viewer (NoteThreadPhotoViewer): a tapped photo of the note or a comment.
    fun openNotePhoto(reference: String, file: File, comment: String? = null) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread ?: return
        mutableScreen.value = view.copy(thread = thread.copy(viewer = NotePhotoViewer(reference, file, comment)))
    }

    private fun updateNotePhoto(threadId: java.util.UUID, id: java.util.UUID, change: (NotePhotoViewer) -> NotePhotoViewer?) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread?.takeIf { it.id == threadId } ?: return
        val photo = thread.viewer?.takeIf { it.id == id } ?: return
        mutableScreen.value = view.copy(thread = thread.copy(viewer = change(photo)))
    }

    fun closeNotePhoto(threadId: java.util.UUID, id: java.util.UUID) = updateNotePhoto(threadId, id) { null }

    fun retainNotePhotoEdit(threadId: java.util.UUID, id: java.util.UUID, edit: CulinaryMarkedPhoto) = updateNotePhoto(threadId, id) { it.copy(edit = edit) }

    /** The viewer's photo staged for saving or sharing. */
    internal suspend fun shareNoteViewerPhoto(threadId: java.util.UUID, id: java.util.UUID, file: File): ArchiveOutput? = archiveOutputs.photo(file)

    internal fun canSearchNotePhoto(threadId: java.util.UUID, id: java.util.UUID): Boolean =
        mutableScreen.value.accountHome?.session?.profile?.canSearch == true

    /** The product of a barcode read from the viewer's photo, in the saved catalog. */
    internal suspend fun lookupNotePhotoProduct(threadId: java.util.UUID, id: java.util.UUID, code: String?): CatalogProduct? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        return catalog.byBarcode(session, code ?: return null)
    }

    /** A scanned product opens in the catalog search over the thread, which back returns to. */
    fun openScannedNotePhotoProduct(threadId: java.util.UUID, id: java.util.UUID, product: CatalogProduct) {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return
        val thread = view.thread?.takeIf { it.id == threadId } ?: return
        mutableScreen.value = SessionScreen.Search(view.home, selected = product, returnTo = view.copy(thread = thread.copy(viewer = null)))
    }

    /** A viewer's photo goes to a new note draft. */
    internal fun canRouteNotePhoto(threadId: java.util.UUID, id: java.util.UUID, destination: PhotoDestination): Boolean {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return false
        return destination == PhotoDestination.Notes && notesAvailable(view.home.session)
    }

    /** Opens a note draft holding a copy of [file] over the thread. */
    internal suspend fun openNotePhotoDestination(threadId: java.util.UUID, id: java.util.UUID, file: File, destination: PhotoDestination): Boolean {
        val view = mutableScreen.value as? SessionScreen.Notes ?: return false
        if (!canRouteNotePhoto(threadId, id, destination)) return false
        val output = archiveOutputs.photo(file) ?: return false
        if (mutableScreen.value !== view) return false
        mutableScreen.value = SessionScreen.NoteDraft(view.home, NoteCreation(listOf(output)), source = view)
        return true
    }

    // --- Live link ---
    /** The no-sales position locks of the signed-in account; the account socket binds them. */
    private var positionLocks: Pair<Profile, NoSalesPositionLocks>? = null

    internal fun inspectionConnection(session: Session): NoSalesPositionLocks =
        positionLocks?.takeIf { it.first === session.profile }?.second
            ?: NoSalesPositionLocks(session.profile).also { positionLocks = session.profile to it }

    /** Asks the account socket for the no-sales report dates; conflated, so requests collapse. */
    private val noSalesDateRequests = Channel<Unit>(Channel.CONFLATED)

    internal fun activeNoSalesOverview(session: Session, screen: SessionScreen = mutableScreen.value): SessionScreen.NoSales? =
        (screen as? SessionScreen.NoSales)?.takeIf { it.home.session === session && it.overview != null }

    internal fun activeStoreTasks(session: Session): SessionScreen.Tasks? =
        (mutableScreen.value as? SessionScreen.Tasks)?.takeIf { it.home.session === session }

    internal fun activeIlliquids(session: Session, screen: SessionScreen = mutableScreen.value): SessionScreen.Illiquids? =
        (screen as? SessionScreen.Illiquids)?.takeIf { it.analytics.home.session === session }

    internal fun activeClustering(session: Session, screen: SessionScreen = mutableScreen.value): SessionScreen.Clustering? =
        (screen as? SessionScreen.Clustering)?.takeIf { it.analytics.home.session === session }

    /** Applies [change] to the no-sales screen of [home] while it is shown. */
    internal fun updateNoSales(home: SessionScreen.Home, change: (SessionScreen.NoSales) -> SessionScreen.NoSales) {
        val current = mutableScreen.value as? SessionScreen.NoSales ?: return
        if (current.home.session === home.session) mutableScreen.value = change(current)
    }

    /** Role permissions changed while Search is shown: its store catalog is read again. */
    internal fun loadCatalogSearchStores() {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        viewModelScope.launch { refreshStoreCatalogQuietly(search.home.session) }
    }

    /** Culinary rights of the account's role changed: they are read again for its session. */
    fun refreshCulinaryAccess(session: Session) {
        viewModelScope.launch {
            try {
                session.culinaryAccess.value = api.loadCulinaryAccess(session)
            } catch (_: AuthException) {
            }
        }
    }

    /** A culinary change: the shown daily report of that day, or the overview of that day and store, reloads. */
    internal fun scheduleCulinaryReportRefresh(session: Session, day: String?, store: String?) {
        when (val current = mutableScreen.value) {
            is SessionScreen.CulinaryEffectiveness ->
                if (current.analytics.home.session === session && (day == null || day == current.day)) refreshCulinaryDailyReport()
            is SessionScreen.Culinary ->
                if (current.home.session === session && (day == null || day == current.day) && (store.isNullOrEmpty() || store == current.store) &&
                    current.editor == null
                ) loadCulinary(current)
            else -> Unit
        }
    }

    /** Preorders of [day] changed on the server: an open preorder list of that day reloads with the overview. */
    internal fun receiveCulinaryPreorderChange(session: Session, day: String?) {
        val current = mutableScreen.value as? SessionScreen.Culinary ?: return
        if (current.home.session === session && current.preorders != null && (day == null || day == current.day) && current.editor == null) {
            loadCulinary(current)
        }
    }

    /** Another user types in the open conversation (or stopped): the typing line shows the name. */
    internal fun receiveChatTyping(session: Session, update: AccountLiveUpdate.ChatTypingChanged) {
        val messenger = messengerFor(session) ?: return
        if (messenger.conversation?.id != update.conversation) return
        mutableScreen.value = messenger.copy(
            typingAuthors = if (update.active) messenger.typingAuthors + (update.user to update.name) else messenger.typingAuthors - update.user,
        )
    }

    /** The server finished an analytics run: Home re-reads its readiness. */
    internal fun receiveAnalyticsNotice() {
        val home = mutableScreen.value as? SessionScreen.Home ?: return
        if (home.offline || !home.session.profile.canSearch) return
        viewModelScope.launch {
            val status = homeAnalyticsStatus(home.session, forceRefresh = true)
            (mutableScreen.value as? SessionScreen.Home)?.takeIf { it.session === home.session }?.let {
                mutableScreen.value = it.copy(salesStatus = status)
            }
        }
    }

    /** The account's profile changed on the server: auth/me is read again and Home shows it. */
    internal suspend fun refreshActiveProfile(session: Session, changed: Boolean) {
        val restored = try {
            api.restore(session)
        } catch (_: AuthException) {
            return
        }
        if (!changed && restored.profile == session.profile) return
        store.replaceCurrent(session, restored)
        accountProfileNotice.value = AccountProfileNotice(
            restored,
            restored.profile.role.takeIf { it != session.profile.role },
            restored.profile.storeCode.orEmpty().takeIf { restored.profile.storeCode != session.profile.storeCode },
        )
        val home = mutableScreen.value as? SessionScreen.Home ?: return
        if (home.session === session) mutableScreen.value = coroutineScope { sessionHome(this, restored, offline = false, refreshDirectory = false) }
    }

    /**
     * The account socket of the shown online session: authenticates, then fans each live update out
     * to the screens (AccountLiveUpdateCollector) and the loops that re-read what changed; the
     * banner reads its state. Ends when the session changes.
     */
    private suspend fun runAccountLink(session: Session) {
        val maintenance = administrationFor(session)
        val emergencyChanges = Channel<Boolean>(Channel.CONFLATED)
        val tasks = Channel<Unit>(Channel.CONFLATED)
        val profileChanges = Channel<Boolean>(Channel.CONFLATED)
        val appUpdateChecks = Channel<Unit>(Channel.CONFLATED)
        val noteChanges = Channel<Unit>(Channel.CONFLATED)
        val avatarRefreshes = Channel<Unit>(Channel.CONFLATED)
        val chatRefreshes = Channel<Unit>(Channel.CONFLATED)
        val chatDirectoryRefreshes = Channel<Unit>(Channel.CONFLATED)
        val chatCommunityRefreshes = Channel<Unit>(Channel.CONFLATED)
        val noSalesUpdates = Channel<Unit>(Channel.CONFLATED)
        val noSalesLockChanges = Channel<Unit>(Channel.CONFLATED)
        val illiquidsUpdates = Channel<Unit>(Channel.CONFLATED)
        val branding = Channel<Unit>(Channel.CONFLATED)
        val clusteringUpdates = Channel<Pair<String?, String?>>(Channel.CONFLATED)
        val chat = chatFor(session)
        coroutineScope {
            launch { EmergencyJob(emergencyChanges, emergencyInbox, this@SessionViewModel).run() }
            launch { runLiveTasks(tasks, this@SessionViewModel, session) }
            launch { observeProfileChanges(profileChanges, session) }
            launch { checkAppUpdatesOnChannel(appUpdateChecks, this@SessionViewModel, session) }
            launch { NoteChangeLoop(noteChanges, this@SessionViewModel, session).run() }
            if (chat != null) launch { AvatarRefreshLoop(avatarRefreshes, chat).run() }
            launch { ChatRefreshLoop(chatRefreshes, this@SessionViewModel, session).run() }
            if (chat != null) {
                launch { ChatDirectorySync(chatDirectoryRefreshes, chat, this@SessionViewModel, session).run() }
                launch { ChatCommunityRefreshLoop(chatCommunityRefreshes, this@SessionViewModel, chat).run() }
                launch { ChatPresenceSync(chat, this@SessionViewModel, session).run() }
                launch { ChatAvatarSync(chat, this@SessionViewModel, session).run() }
                launch { ChatSocketSync(chat, this@SessionViewModel, session, avatarRefreshes, chatCommunityRefreshes).run() }
                launch { ChatOutboxJob(this@SessionViewModel, chat).run() }
            }
            launch { noSalesRefreshLoop(session, noSalesUpdates) }
            launch { NoSalesLockWatcher(noSalesLockChanges, this@SessionViewModel, session, inspectionConnection(session)).run() }
            launch { observeNoSales(this@SessionViewModel, session, noSalesDateRequests) }
            launch { illiquidsSyncLoop(illiquidsUpdates, session) }
            launch { BrandingRefreshLoop(this@SessionViewModel, session, branding).run() }
            launch { clusteringUpdatesLoop(session, clusteringUpdates) }
            storefrontLocks.accountUpdates(
                profile = session.profile,
                reportDateRequests = noSalesDateRequests.receiveAsFlow(),
                positionLocks = inspectionConnection(session),
                chat = chat,
                notes = notesFor(session),
                managedUsers = managedUserChannel,
                rolePermissions = rolePermissionNotifications,
                emergencyInbox = emergencyInbox,
                maintenanceAdministration = maintenance,
                pushRegistration = pushRegistration,
            ).collect(
                AccountLiveUpdateCollector(
                    this@SessionViewModel, session, emergencyInbox, emergencyChanges, tasks, noSalesDateRequests,
                    profileChanges, appUpdateChecks, noteChanges, noSalesUpdates, illiquidsUpdates,
                    chatRefreshes, chatDirectoryRefreshes, branding, noSalesLockChanges,
                    chat, managedUserChannel, avatarRefreshes, clusteringUpdates, chatCommunityRefreshes,
                ),
            )
        }
    }

    init {
        // One link per shown online session; a new session (or sign-out) ends the previous one.
        viewModelScope.launch {
            mutableScreen.map { screen -> screen.accountHome?.takeUnless { it.offline || it.session.profile.isPlatformRoot }?.session }
                .distinctUntilChanged { old, new -> old === new }
                .collectLatest { session -> if (session != null) runAccountLink(session) }
        }
    }

    // --- Catalog ---
    /** The quick panel's text search: the catalog search for [query] over the current screen, which back returns to. */
    fun openQuickSearch(query: String) {
        val current = mutableScreen.value
        if (current is SessionScreen.Search) return
        val home = current.accountHome ?: return
        val sort = preferredCatalogSort(home.session)
        val search = SessionScreen.Search(
            home, CatalogQuery(query, sort = sort), query, sort, loading = true, returnTo = current.takeUnless { it === home },
        )
        mutableScreen.value = search
        viewModelScope.launch { syncCatalogSearch(search) }
    }

    /** The quick panel's scanner button: the catalog search with its barcode scanner open. */
    fun openQuickScanner() {
        val current = mutableScreen.value
        if (current is SessionScreen.Search) {
            mutableScreen.value = current.copy(scanner = SessionScreen.BarcodeScan())
            return
        }
        val home = current.accountHome ?: return
        mutableScreen.value = SessionScreen.Search(home, scanner = SessionScreen.BarcodeScan(), returnTo = current.takeUnless { it === home })
    }

    /** Back leaves the search flow from any of its sub-screens, to the screen it was opened over. */
    fun closeSearch() {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        mutableScreen.value = search.returnTo ?: search.home
    }

    fun homeFromProductSearch() {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        mutableScreen.value = search.home
    }

    /** The scanner read a code: it waits while the product is looked up, then opens it or says why not. */
    fun barcodeDetected(code: String) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        val scan = search.scanner?.takeUnless { it.loading || it.status != null } ?: return
        val detected = scan.copy(loading = true)
        val looking = search.copy(scanner = detected)
        mutableScreen.value = looking
        viewModelScope.launch { barcodeDetectedLookup(looking, code, detected) }
    }

    /** "Try again" after a scan that found nothing. */
    fun resumeBarcodeScanner() {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        if (search.scanner == null) return
        mutableScreen.value = search.copy(scanner = SessionScreen.BarcodeScan())
    }

    /** Opens a product's card on the search screen, leaving the scanner. */
    internal fun selectCatalogProduct(search: SessionScreen.Search, product: CatalogProduct) {
        mutableScreen.value = search.copy(selected = product, scanner = null)
    }

    /** The running list load of the search screen; a newer query cancels it. */
    private var catalogLoad: kotlinx.coroutines.Job? = null
    /** The first page of an unfiltered search, read ahead after a sync (RefreshPreparedCatalogPage). */
    internal var preparedCatalogPage: PreparedCatalogPage? = null
    /** The sort last chosen in the search, per session, used for the next search and the report order. */
    private val catalogSorts = java.util.WeakHashMap<Session, CatalogSort>()

    internal data class PreparedCatalogPage(
        val session: Session,
        val sort: CatalogSort,
        val stamp: CatalogStamp,
        val stockAccess: StockActualizationAccess,
        val access: CatalogSearchAccess,
        val results: CatalogResults,
    )

    internal fun preferredCatalogSort(session: Session): CatalogSort =
        synchronized(catalogSorts) { catalogSorts[session] } ?: CatalogSort()

    /** The prepared page serves a search that asks what it was built for: no text, filter or store, the same sort. */
    internal fun matchingPreparedCatalogPage(search: SessionScreen.Search): PreparedCatalogPage? =
        preparedCatalogPage?.takeIf {
            it.session === search.home.session && search.query.isBlank() && search.catalogStore == null &&
                search.catalogFilters == CatalogFilters() && it.sort == search.sort
        }

    /** One page of the search's products at [offset], with their cards, under the account's catalog access. */
    internal suspend fun readCatalogPage(search: SessionScreen.Search, offset: Int): Pair<CatalogSearchAccess, CatalogResults> {
        val session = search.home.session
        val access = stock.catalogSearchAccess(session)
        if (access.denied) return access to CatalogResults(emptyList(), 0)
        val query = CatalogQuery(
            search.query,
            store = search.catalogStore,
            restrictedStore = access.restrictedStore,
            sort = search.sort,
            filters = search.catalogFilters.visible(access.metrics),
        )
        val results = catalog.browse(session, query, offset)
        return access to results.copy(cards = stock.catalogSearchCards(session, search.catalogStore, results.products))
    }

    /** Reads the search list again (from the start, or its next page), then the daily sales of its cards. */
    internal fun loadProducts(debounce: Boolean = false, append: Boolean = false) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        catalogLoad?.cancel()
        val loading = search.copy(loading = true).also { mutableScreen.value = it }
        catalogLoad = viewModelScope.launch {
            runLoadProducts(debounce, append, loading)
            (mutableScreen.value as? SessionScreen.Search)?.takeIf { it.home == search.home && !it.home.offline }?.let { refreshCatalogCardSales(it) }
        }
    }

    private fun searchWith(change: (SessionScreen.Search) -> SessionScreen.Search): Boolean {
        val search = mutableScreen.value as? SessionScreen.Search ?: return false
        val changed = change(search)
        mutableScreen.value = changed.copy(
            catalogQuery = CatalogQuery(changed.query, store = changed.catalogStore, sort = changed.sort, filters = changed.catalogFilters),
        )
        return true
    }

    fun setProductQuery(query: String) {
        if (searchWith { it.copy(query = query) }) loadProducts(debounce = true)
    }

    fun selectCatalogSearchStore(store: String?) {
        if (searchWith { it.copy(catalogStore = store) }) loadProducts()
    }

    fun sortCatalog(sort: CatalogSort) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        synchronized(catalogSorts) { catalogSorts[search.home.session] = sort }
        if (searchWith { it.copy(sort = sort) }) loadProducts()
    }

    fun filterCatalog(filters: CatalogFilters) {
        if (searchWith { it.copy(catalogFilters = filters) }) loadProducts()
    }

    /** The values a facet can take among the products the search's other filters leave. */
    suspend fun catalogFilterOptions(filters: CatalogFilters, facet: CatalogFacet): List<String> {
        val search = mutableScreen.value as? SessionScreen.Search ?: return emptyList()
        val session = search.home.session
        val access = stock.catalogSearchAccess(session)
        val query = CatalogQuery(search.query, store = search.catalogStore, restrictedStore = access.restrictedStore)
        return catalog.facet(session, query, filters.visible(access.metrics).facets, facet)
    }

    /** The list came near its end: the next page, when there is one. */
    fun loadMoreProducts() {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        if (search.hasMore && !search.loading) loadProducts(append = true)
    }

    /** Pull to refresh: the catalog and the account's stock access are synced, then the list is read again. */
    fun refreshProducts() {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        if (search.refreshing) return
        mutableScreen.value = search.copy(refreshing = true)
        viewModelScope.launch { syncCatalogSearch(search.copy(refreshing = true)) }
    }

    private suspend fun syncCatalogSearch(search: SessionScreen.Search) {
        val session = search.home.session
        val products = if (search.home.offline) null else try {
            catalog.refresh(session, force = false)
        } catch (_: SQLiteException) {
            null
        }
        loadCatalogSearchStoresBody(search, session, null, products == CatalogSyncResult.Updated)
        val current = mutableScreen.value as? SessionScreen.Search ?: return
        if (current.home != search.home) return
        if (current.refreshing) mutableScreen.value = current.copy(refreshing = false)
        if (current.products.isEmpty() && catalogLoad?.isActive != true) loadProducts()
    }

    fun openCatalogProduct(product: CatalogProduct) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        selectCatalogProduct(search, product)
    }

    fun showProduct(product: CatalogProduct) = openCatalogProduct(product)

    /** A swipe on a search card: forward opens the product's subgroup (УГ2), back its card. */
    fun swipeCatalogProduct(product: CatalogProduct, subgroup: Boolean) {
        if (subgroup) openSearchSubgroup(product) else openCatalogProduct(product)
    }

    /** The subgroup (УГ2) of [product], over the search (or the subgroup it was opened from). */
    fun openSearchSubgroup(product: CatalogProduct) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        val name = product.subgroup2?.takeIf { it.isNotBlank() } ?: return
        val group = CatalogSubgroup(name, product.id, sort = search.sort, parent = search.subgroup)
        val opened = search.copy(subgroup = group, selected = null)
        mutableScreen.value = opened
        loadCatalogSubgroup(opened, group)
    }

    private val catalogSubgroupLoads = mutableMapOf<java.util.UUID, kotlinx.coroutines.Job>()

    internal fun loadCatalogSubgroup(search: SessionScreen.Search, group: CatalogSubgroup, debounce: Boolean = false) {
        catalogSubgroupLoads.remove(group.id)?.cancel()
        catalogSubgroupLoads[group.id] = viewModelScope.launch { reloadCatalogSubgroup(debounce, group, search, search.home.session) }
    }

    /** Applies [change] to the shown subgroup [route] (by id) while its session's search shows it. */
    internal fun updateCatalogSubgroup(session: Session, route: CatalogSubgroup, change: (CatalogSubgroup) -> CatalogSubgroup) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        val group = search.subgroup ?: return
        if (search.home.session !== session || group.id != route.id) return
        mutableScreen.value = search.copy(subgroup = change(group))
    }

    private fun changeCatalogSubgroup(change: (CatalogSubgroup) -> CatalogSubgroup, debounce: Boolean = false) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        val group = search.subgroup ?: return
        val changed = change(group).copy(updating = true)
        val shown = search.copy(subgroup = changed)
        mutableScreen.value = shown
        loadCatalogSubgroup(shown, changed, debounce)
    }

    fun setCatalogSubgroupQuery(query: String) = changeCatalogSubgroup({ it.copy(query = query) }, debounce = true)

    fun sortCatalogSubgroup(sort: CatalogSort) = changeCatalogSubgroup({ it.copy(sort = sort) })

    fun filterCatalogSubgroup(filters: CatalogFilters) = changeCatalogSubgroup({ it.copy(filters = filters) })

    suspend fun catalogSubgroupFilterOptions(filters: CatalogFilters, facet: CatalogFacet): List<String> {
        val search = mutableScreen.value as? SessionScreen.Search ?: return emptyList()
        val group = search.subgroup ?: return emptyList()
        return stock.catalogSubgroupOptions(search.home.session, group, filters, facet)
    }

    fun selectCatalogSubgroupProduct(product: CatalogProduct) = openCatalogProduct(product)

    /** The daily sales on the subgroup's cards, read for the stores the access shows. */
    internal suspend fun catalogSubgroupRowsWithSales(
        session: Session,
        access: CatalogSearchAccess,
        rows: List<CatalogSubgroupItem>,
    ): List<CatalogSubgroupItem> {
        val sales = noSalesDailySales.readSearchCards(session, access, rows.mapNotNull { row -> row.card?.let { row.product.id to it } }.toMap())
        return rows.map { row -> row.copy(card = row.card?.copy(dailySales = sales[row.product.id])) }
    }

    /** Reads the daily sales of the search's cards (and its subgroups') and shows them. */
    internal fun refreshCatalogCardSales(screen: SessionScreen.Search) {
        viewModelScope.launch {
            val (sales, subgroup) = try {
                refreshCatalogCardSalesJob(screen.home.session, screen.catalogAccess, screen, screen.subgroup)
            } catch (_: SQLiteException) {
                return@launch
            }
            val current = mutableScreen.value as? SessionScreen.Search ?: return@launch
            if (current.home != screen.home || current.catalogAccess != screen.catalogAccess) return@launch
            mutableScreen.value = current.copy(
                catalogCards = current.catalogCards.mapValues { (id, card) -> sales[id]?.let { card.copy(dailySales = it) } ?: card },
                // A subgroup still loading, or loaded or changed meanwhile, keeps its own rows.
                subgroup = subgroup?.takeIf { current.subgroup === screen.subgroup && screen.subgroup?.loading == false } ?: current.subgroup,
            )
        }
    }

    /** Synced products changed: the shown card is read again from the catalog. */
    internal suspend fun refreshSelectedCatalogProduct(search: SessionScreen.Search) {
        val selected = search.selected ?: return
        val product = try {
            catalog.activeProduct(search.home.session, selected.id)
        } catch (_: SQLiteException) {
            null
        } ?: return
        val current = mutableScreen.value as? SessionScreen.Search ?: return
        if (current.home == search.home && current.selected?.id == product.id) mutableScreen.value = current.copy(selected = product)
    }

    /** The account home a product card is shown under (the session its details belong to). */
    internal fun catalogDetailHome(product: String): SessionScreen.Home? = mutableScreen.value.accountHome

    /** The product card's per-store details, re-read whenever the stock tables change. */
    fun catalogProductDetails(product: CatalogProduct): kotlinx.coroutines.flow.Flow<CatalogStoreDetails?> = kotlinx.coroutines.flow.flow {
        val home = catalogDetailHome(product.id) ?: return@flow emit(null)
        coroutineScope { catalogProductDetailsFlow(this, this@SessionViewModel, home.session, product, this@flow, home) }
    }

    /** A product's daily sales per store; [refresh] first downloads the stores' sales. */
    suspend fun catalogDailySales(product: String, details: CatalogStoreDetails, refresh: Boolean): CatalogDailySales? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        return try {
            if (refresh) noSalesDailySales.refreshCatalog(session, details)
            noSalesDailySales.readCatalog(session, product, details)
        } catch (_: SQLiteException) {
            null
        }
    }

    /** Video chat from a product card: the messenger. */
    fun openCatalogMessenger() = openMessenger()

    /** A note about a product, with its card's image attached. */
    fun openCatalogProductNote(product: CatalogProduct, card: ArchiveOutput) {
        val current = mutableScreen.value
        val home = current.accountHome ?: return
        mutableScreen.value = SessionScreen.NoteDraft(home, NoteCreation(listOf(card)), source = current)
    }

    /** A photo edited from the catalog's gallery or reports, kept until the search's store changes. */
    internal var catalogPhotoEdit: File? = null

    internal fun discardInternalPhotoEdit(search: SessionScreen.Search) {
        catalogPhotoEdit?.delete()
        catalogPhotoEdit = null
    }

    /** The product's report history over the search (back returns to it). */
    fun openCatalogProductReports(product: CatalogProduct) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        val store = search.catalogStore ?: search.catalogAccess.restrictedStore ?: search.home.session.profile.storeCode
        val reports = CatalogProductReports(product, store)
        val shown = search.copy(productReports = reports, returnTo = search)
        mutableScreen.value = shown
        viewModelScope.launch { openCatalogProductReports(this@SessionViewModel, reports, shown, product) }
    }

    /** The report rows of the shown reports [id] for [store] (all stores when null); null when they can't be read. */
    internal suspend fun loadCatalogProductReports(id: UUID, store: String?): List<CatalogReportEntry>? {
        val search = mutableScreen.value as? SessionScreen.Search ?: return null
        val reports = search.productReports?.takeIf { it.id == id } ?: return null
        return try {
            archive.productReports(search.home.session, reports.product.id, store)
        } catch (_: AuthException) {
            null
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    /** Applies [change] to the shown reports [id]; false when they are no longer shown. */
    internal fun updateCatalogProductReports(id: UUID, change: (CatalogProductReports) -> CatalogProductReports): Boolean {
        val search = mutableScreen.value as? SessionScreen.Search ?: return false
        val reports = search.productReports?.takeIf { it.id == id } ?: return false
        mutableScreen.value = search.copy(productReports = change(reports))
        return true
    }

    /** The card's price-tag action: the formats, then the print stores, of the catalog's store directory. */
    fun openCatalogPriceTag(product: CatalogProduct) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        val loading = StorefrontPriceTag.Loading()
        val shown = search.copy(priceTag = loading)
        mutableScreen.value = shown
        viewModelScope.launch { openCatalogPriceTag(shown, product, loading) }
    }

    /** Replaces the shown price-tag step [expected] (by identity) with [tag]; a newer step keeps its own. */
    internal fun updateStorefrontPriceTag(expected: StorefrontPriceTag, tag: StorefrontPriceTag) {
        if (shownPriceTag === expected) showPriceTag(tag)
    }

    fun closeStorefrontPriceTag() {
        val tag = shownPriceTag ?: return
        if (tag !is StorefrontPriceTag.Sending) showPriceTag(null)
    }

    fun chooseStorefrontPriceTag(format: StorefrontPriceTagFormat, quantity: Int) {
        val options = shownPriceTag as? StorefrontPriceTag.Format ?: return
        showPriceTag(StorefrontPriceTag.Store(options, format, quantity))
    }

    /** Queues the chosen price tag for printing in [store] (pricetag/queue). */
    fun queueStorefrontPriceTag(store: String) {
        val chosen = shownPriceTag as? StorefrontPriceTag.Store ?: return
        val snapshot = chosen.options.stores.firstOrNull { it.code == store } ?: return
        val session = mutableScreen.value.accountHome?.session ?: return
        val sending = StorefrontPriceTag.Sending()
        showPriceTag(sending)
        viewModelScope.launch {
            val result = try {
                api.queueStorefrontPriceTag(session, storefrontPriceTagPayload(session, chosen.options.product, snapshot, chosen.format, chosen.quantity))
                StorefrontPriceTag.Result(R.string.storefront_price_tag_sent)
            } catch (_: AuthException) {
                StorefrontPriceTag.Result(R.string.storefront_price_tag_failed)
            } catch (_: IOException) {
                StorefrontPriceTag.Result(R.string.storefront_price_tag_failed)
            }
            updateStorefrontPriceTag(sending, result)
        }
    }

    // --- Storefront price tags: the steps show over the search or over the storefronts ---
    private val shownPriceTag: StorefrontPriceTag?
        get() = when (val shown = mutableScreen.value) {
            is SessionScreen.Search -> shown.priceTag
            is SessionScreen.Storefronts -> shown.priceTag
            else -> null
        }

    private fun showPriceTag(tag: StorefrontPriceTag?) {
        when (val shown = mutableScreen.value) {
            is SessionScreen.Search -> mutableScreen.value = shown.copy(priceTag = tag)
            is SessionScreen.Storefronts -> mutableScreen.value = shown.copy(priceTag = tag)
            else -> Unit
        }
    }

    /** The product's photo gallery over the search: the cached checks' photos, then the archive's. */
    fun openCatalogProductGallery(product: CatalogProduct) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        val gallery = CatalogProductGallery(product)
        val shown = search.copy(photoGallery = gallery)
        mutableScreen.value = shown
        viewModelScope.launch { loadCatalogProductGallery(shown, shown.home.session, product, gallery) }
    }

    fun closeCatalogProductGallery() {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        search.photoGallery?.photoEdit?.file?.delete()
        mutableScreen.value = search.copy(photoGallery = null)
    }

    /** Applies [change] to the shown gallery [id]; false when it is no longer shown. */
    internal fun updateCatalogPhotoGallery(id: UUID, change: (CatalogProductGallery) -> CatalogProductGallery): Boolean {
        val search = mutableScreen.value as? SessionScreen.Search ?: return false
        val gallery = search.photoGallery?.takeIf { it.id == id } ?: return false
        mutableScreen.value = search.copy(photoGallery = change(gallery))
        return true
    }

    fun selectCatalogGalleryAlbum(id: UUID, store: String?) {
        updateCatalogPhotoGallery(id) { it.copy(album = store) }
    }

    /** Opens [photo] full size (null closes it); an edit of the photo shown before is dropped. */
    fun selectCatalogGalleryPhoto(id: UUID, photo: CatalogProductPhoto?) {
        val edit = (mutableScreen.value as? SessionScreen.Search)?.photoGallery?.takeIf { it.id == id }?.photoEdit
        if (updateCatalogPhotoGallery(id) { it.copy(photo = photo, photoEdit = null) }) edit?.file?.delete()
    }

    /** A gallery photo's file: its thumbnail for a tile ([preview]), else the original; null when it can't be read. */
    internal suspend fun loadCatalogGalleryPhoto(id: UUID, photo: CatalogProductPhoto, preview: Boolean): File? {
        val search = mutableScreen.value as? SessionScreen.Search ?: return null
        if (search.photoGallery?.id != id) return null
        return cachedPhoto("catalog-gallery", preview) { loadCatalogGalleryPhoto(preview, search.home.session, photo, it) }
    }

    /** A photo written by [download] into the cache folder [folder] (a thumbnail's name for [thumbnail]); null when it can't be had. */
    private suspend fun cachedPhoto(folder: String, thumbnail: Boolean, download: suspend (File) -> Unit): File? {
        val directory = File(getApplication<Application>().cacheDir, folder)
        if (!directory.isDirectory && !directory.mkdirs()) return null
        val output = File.createTempFile(if (thumbnail) "thumbnail-" else "photo-", ".jpg", directory)
        return try {
            download(output)
            output
        } catch (_: AuthException) {
            output.delete()
            null
        } catch (_: IOException) {
            output.delete()
            null
        }
    }

    /** A gallery photo staged for saving or sharing. */
    internal suspend fun prepareCatalogGalleryShare(id: UUID, file: File): ArchiveOutput? = archiveOutputs.photo(file)

    /** The product of a barcode read from a gallery photo, in the saved catalog. */
    internal suspend fun lookupCatalogGalleryPhotoProduct(id: UUID, photo: CatalogProductPhoto, code: String): CatalogProduct? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        return catalog.byBarcode(session, code)
    }

    internal fun canSearchCatalogGalleryPhoto(id: UUID, photo: CatalogProductPhoto): Boolean =
        mutableScreen.value.accountHome?.session?.profile?.canSearch == true

    /** A product scanned on a gallery photo opens its card, leaving the gallery. */
    fun openScannedCatalogGalleryProduct(id: UUID, photo: CatalogProductPhoto, product: CatalogProduct) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        if (search.photoGallery?.id != id) return
        closeCatalogProductGallery()
        selectCatalogProduct(mutableScreen.value as? SessionScreen.Search ?: return, product)
    }

    /** Keeps the viewer's marked-up photo while it shows [photo]; the edit it replaces is deleted. */
    fun retainCatalogGalleryPhotoEdit(id: UUID, photo: CatalogProductPhoto, edit: CulinaryMarkedPhoto) {
        val search = mutableScreen.value as? SessionScreen.Search ?: return
        val gallery = search.photoGallery?.takeIf { it.id == id && it.photo?.id == photo.id } ?: return
        mutableScreen.value = search.copy(photoGallery = gallery.copy(photoEdit = edit))
        gallery.photoEdit?.takeIf { it.file != edit.file }?.file?.delete()
    }

    /** A gallery photo goes to a note draft only. */
    internal fun canRouteCatalogGalleryPhoto(id: UUID, photo: CatalogProductPhoto, destination: PhotoDestination): Boolean {
        val search = mutableScreen.value as? SessionScreen.Search ?: return false
        return destination == PhotoDestination.Notes && notesAvailable(search.home.session)
    }

    /** Opens a note draft holding a copy of [file] over the search. */
    internal suspend fun openCatalogGalleryPhotoDestination(id: UUID, photo: CatalogProductPhoto, file: File, destination: PhotoDestination): Boolean {
        val search = mutableScreen.value as? SessionScreen.Search ?: return false
        if (!canRouteCatalogGalleryPhoto(id, photo, destination)) return false
        val output = archiveOutputs.photo(file) ?: return false
        if (mutableScreen.value !== search) return false
        mutableScreen.value = SessionScreen.NoteDraft(search.home, NoteCreation(listOf(output)), source = search)
        return true
    }

    /** Stops the search's running loads (a new search is about to replace it). */
    internal fun cancelCatalogWork() {
        catalogLoad?.cancel()
        catalogSubgroupLoads.values.forEach { it.cancel() }
        catalogSubgroupLoads.clear()
    }

    // --- Analytics ---
    /** The dashboard's counts last read in this run, per session, shown first when it reopens. */
    private val analyticsCounts = java.util.WeakHashMap<Session, AnalyticsDashboardCounts>()
    internal val stock by lazy { StockActualizationRepository(database, api, stores, catalog, endpoint, app.cacheDir) }
    internal val clusterAssignments by lazy { ClusterAssignments(app, storefrontLocks, catalog) }

    internal fun cachedAnalyticsCounts(session: Session): AnalyticsDashboardCounts =
        synchronized(analyticsCounts) { analyticsCounts[session] } ?: AnalyticsDashboardCounts()

    /** Keeps [progress] as the session's [key] count ("no-sales", "illiquids", "clusters") and returns it. */
    internal fun rememberDashboardProgress(session: Session, key: String, progress: DashboardProgress): DashboardProgress {
        synchronized(analyticsCounts) {
            val counts = analyticsCounts[session] ?: AnalyticsDashboardCounts()
            analyticsCounts[session] = when (key) {
                "no-sales" -> counts.copy(noSales = progress)
                "illiquids" -> counts.copy(illiquids = progress)
                else -> counts.copy(clusters = progress)
            }
        }
        return progress
    }

    /** The dashboard's scroll offset, so it reopens at the same place. */
    fun rememberAnalyticsScroll(offset: Int) {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        if (!analytics.open) mutableScreen.value = analytics.copy(dashboardScroll = offset)
    }

    /** Home's analytics readiness read again from the server's table-file date (sync/getTableFileDate). */
    internal suspend fun refreshHomeAnalyticsStatus(session: Session) {
        val status = homeAnalyticsStatus(session, forceRefresh = true)
        updateHome(session) { it.copy(salesStatus = status) }
    }

    fun openNoSalesArchive() = openNoSalesHistory()

    fun openIlliquids() {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        mutableScreen.value = SessionScreen.Illiquids(analytics, day = culinaryDay(), loading = true, showingDirectory = true)
        loadIlliquids(mutableScreen.value as SessionScreen.Illiquids)
    }

    fun openIlliquidsArchive() {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        showIlliquidsHistory(SessionScreen.IlliquidsHistory(analytics, loading = true))
    }

    fun openSalesDynamics() {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        loadSalesDynamics(SessionScreen.SalesDynamics(analytics, period = 7, canChooseStores = analytics.home.session.profile.canViewOtherStoresNoSales, loading = true))
    }

    fun closeSalesDynamics() {
        val dynamics = mutableScreen.value as? SessionScreen.SalesDynamics ?: return
        mutableScreen.value = dynamics.analytics
    }

    fun reloadSalesDynamics() {
        val dynamics = mutableScreen.value as? SessionScreen.SalesDynamics ?: return
        if (!dynamics.loading) loadSalesDynamics(dynamics.copy(loading = true, completed = 0, total = 0, message = null))
    }

    /** The figures of one store, or of all with null; the loaded checks are filtered again. */
    fun selectSalesDynamicsStore(store: String?) {
        val dynamics = mutableScreen.value as? SessionScreen.SalesDynamics ?: return
        mutableScreen.value = dynamics.copy(store = store)
    }

    var salesDynamicsStore: String?
        get() = (mutableScreen.value as? SessionScreen.SalesDynamics)?.store
        set(value) = selectSalesDynamicsStore(value)

    fun selectSalesDynamicsPeriod(period: Int) {
        val dynamics = mutableScreen.value as? SessionScreen.SalesDynamics ?: return
        mutableScreen.value = dynamics.copy(period = period)
    }

    /** A check chosen on the page: its store's figures are shown, the page keeping its place and open panels. */
    fun applySalesDynamicsFilter(check: SalesDynamicsCheck, scrollOffset: Int, expanded: SalesDynamicsExpansion) {
        val dynamics = mutableScreen.value as? SessionScreen.SalesDynamics ?: return
        mutableScreen.value = dynamics.copy(store = check.position.store, scrollOffset = scrollOffset, expanded = expanded)
    }

    /** Applies [update] to the sales dynamics page while it still shows [session]'s load. */
    internal fun loadSalesDynamicsUpdate(
        dynamics: SessionScreen.SalesDynamics,
        session: Session,
        update: (SessionScreen.SalesDynamics) -> SessionScreen.SalesDynamics,
    ) {
        val current = mutableScreen.value as? SessionScreen.SalesDynamics ?: return
        if (current.analytics.home.session === session && current.loading == dynamics.loading) mutableScreen.value = update(current)
    }

    /**
     * Checks of the no-sales reports of the last two weeks, the stores' daily sales of the last
     * three and the stock quotes of the checked positions.
     */
    private fun loadSalesDynamics(loading: SessionScreen.SalesDynamics) {
        mutableScreen.value = loading
        val session = loading.analytics.home.session
        viewModelScope.launch {
            val result = try {
                val yesterday = shiftedCulinaryDay(culinaryDay(), -1) ?: culinaryDay()
                val recentDays = (0 until 21).mapNotNull { shiftedCulinaryDay(yesterday, -it) }
                val checks = archive.salesDynamicsChecks(session, recentDays[13], yesterday) { completed, total ->
                    loadSalesDynamicsUpdate(loading, session) { it.copy(completed = completed, total = total) }
                }
                val sales = readSalesDynamicsSales(api, session, app.cacheDir, checks, recentDays)
                // The stores' product states (the finance panel's prices and stock) and directory (their names), synced first.
                stock.refresh(session, reuseCurrent = true)
                val titles = stores.directory(session).associate { it.code to it.title }
                val quotes = stock.salesDynamicsQuotes(session, checks.map { it.position }.toSet())
                SalesDynamicsData(checks, sales, titles, recentDays, quotes) to null
            } catch (e: AuthException) {
                null to if (e.reason == AuthFailure.AccessDenied) R.string.access_denied else R.string.sales_dynamics_load_failed
            } catch (_: IOException) {
                null to R.string.sales_dynamics_load_failed
            } catch (_: JSONException) {
                null to R.string.sales_dynamics_load_failed
            }
            loadSalesDynamicsUpdate(loading, session) {
                it.copy(data = result.first ?: it.data, message = result.second, loading = false)
            }
        }
    }

    fun openClustering() {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        val loading = SessionScreen.Clustering(analytics, choosingStore = true, storesLoading = true)
        mutableScreen.value = loading
        viewModelScope.launch { openClusteringStores(this@SessionViewModel, analytics.home, loading, loading) }
    }

    /** The catalog products opened on the clustering screen, by id (for the reloads that name a [ClusterProduct]). */
    private val clusteringCatalog = HashMap<String, CatalogProduct>()

    fun selectClusteringStore(code: String) {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        mutableScreen.value = screen.copy(storeCode = code, choosingStore = false, product = null, detail = null)
    }

    /** The catalog's products matching [text], to choose the one to cluster. */
    internal suspend fun clusteringProducts(text: String): List<CatalogProduct> {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return emptyList()
        return try {
            catalog.page(screen.analytics.home.session, text.trim())
        } catch (_: android.database.sqlite.SQLiteException) {
            emptyList()
        }
    }

    fun openClusteringProduct(product: CatalogProduct) {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        clusteringCatalog[product.id] = product
        val shown = screen.copy(
            product = ClusterProduct(product.id, product.name, product.subgroup2, product.cluster, product.cluster, product.basePrice),
            detail = null,
            errorResource = null,
        )
        viewModelScope.launch { loadClusteringProduct(shown, product) }
    }

    internal suspend fun loadClusteringProduct(screen: SessionScreen.Clustering, product: ClusterProduct) {
        loadClusteringProduct(screen, clusteringCatalog[product.id] ?: return)
    }

    internal suspend fun loadClusteringProduct(screen: SessionScreen.Clustering, product: CatalogProduct) {
        val store = screen.storeCode ?: return
        val loading = screen.copy(loading = true)
        mutableScreen.value = loading
        loadClusteringProduct(screen.analytics.home, store, product, loading)
    }

    /** Shows [next] in place of [shown] while [shown] is still on screen. */
    internal fun updateClusteringRoute(shown: SessionScreen.Clustering, next: SessionScreen.Clustering) {
        if (mutableScreen.value === shown) mutableScreen.value = next
    }

    fun pickCluster(open: Boolean) {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        mutableScreen.value = screen.copy(pickingCluster = open, error = false)
    }

    /** Assigns the cluster [value] (a digit 1-3 and a letter) to the shown product. */
    fun assignClusterValue(value: String) {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        val detail = screen.detail ?: return
        val product = clusteringCatalog[detail.product.id] ?: return
        val saving = screen.copy(pickingCluster = false, submitting = true, error = false)
        mutableScreen.value = saving
        viewModelScope.launch { assignCluster(saving, product, value, detail) }
    }

    /** Opens the address editor: [address] to rename or delete, null to add one. */
    fun editClusterLocation(address: ClusterAddress?) {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        mutableScreen.value = screen.copy(locationEditor = ClusterLocationEditor(address), editor = null)
    }

    fun closeClusterEditors() {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        mutableScreen.value = screen.copy(locationEditor = null, editor = null, addressEditor = null)
    }

    /** Saves the open address editor with [location]; null deletes its address. */
    fun saveClusterLocation(location: String?) {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        val editor = screen.locationEditor ?: screen.editor ?: return
        val store = screen.storeCode ?: return
        val detail = screen.detail ?: return
        val active = screen.copy(locationEditor = null, editor = null)
        val saving = screen.copy(locationEditor = editor.copy(saving = true, failed = false), editor = null)
        mutableScreen.value = saving
        viewModelScope.launch {
            if (location != null) {
                changeClusterLocation(active, editor.address, editor, this@SessionViewModel, store, detail, saving, location)
                return@launch
            }
            val original = editor.address ?: return@launch
            val receipt = storefrontLocks.changeClusterLocation(active.analytics.home.session, store, detail, original, null) { mutableScreen.value === saving }
            if (mutableScreen.value !== saving) return@launch
            mutableScreen.value = if (receipt != null) {
                active.copy(detail = detail.copy(addresses = detail.addresses.filterNot { it.id == original.id }))
            } else {
                active.copy(editor = editor.copy(failed = true))
            }
        }
    }

    internal fun editClusterAddressMetric(address: ClusterAddress, metric: ClusterAddressMetric) {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        mutableScreen.value = screen.copy(addressEditor = ClusterAddressEditor(address, metric))
    }

    /** Saves the open metric editor's [value] (faces, or size in cm) for its address. */
    fun saveClusterAddressMetric(value: Int) {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        val editor = screen.addressEditor ?: return
        val store = screen.storeCode ?: return
        val detail = screen.detail ?: return
        val saving = screen.copy(addressEditor = editor.copy(saving = true, failed = false))
        mutableScreen.value = saving
        viewModelScope.launch {
            val saved = storefrontLocks.updateClusterAddress(screen.analytics.home.session, store, editor.address, editor.metric, value) { mutableScreen.value === saving }
            if (mutableScreen.value !== saving) return@launch
            mutableScreen.value = if (saved != null) {
                saving.copy(addressEditor = null, detail = detail.copy(addresses = detail.addresses.map { if (it.id == saved.id) saved else it }))
            } else {
                saving.copy(addressEditor = editor.copy(failed = true))
            }
        }
    }

    /** A cluster address's photo [address] from the portal's uploads; null when it can't be had. */
    internal suspend fun clusterPhoto(address: String): File? = cachedPhoto("cluster-photos", false) { api.downloadClusterPhoto(address, it) }

    /** Back one step: from a product to the product list, from a store to the stores, then to the dashboard. */
    fun closeClustering() {
        val screen = mutableScreen.value as? SessionScreen.Clustering ?: return
        mutableScreen.value = when {
            screen.product != null -> screen.copy(product = null, detail = null, loading = false, error = false, errorResource = null, pendingCategory = null, saving = null)
            screen.storeCode != null && !screen.choosingStore && screen.analytics.home.session.profile.storeCode.isNullOrBlank() ->
                screen.copy(storeCode = null, choosingStore = true)
            else -> screen.analytics
        }
    }

    fun openStockActualization() {
        val analytics = mutableScreen.value as? SessionScreen.NoSales ?: return
        showStock(SessionScreen.StockActualization(analytics, loading = true), refresh = true, force = false)
    }

    /** Reads the stock snapshot for [screen] (the stores, or the chosen store's products), after a sync with [refresh]. */
    private fun showStock(screen: SessionScreen.StockActualization, refresh: Boolean, force: Boolean) {
        mutableScreen.value = screen
        val home = screen.analytics.home
        viewModelScope.launch {
            loadStock(home, screen, home.session, refresh && !home.offline, force, screen)
            (mutableScreen.value as? SessionScreen.StockActualization)?.takeIf { it.loading && it.analytics === screen.analytics }?.let {
                mutableScreen.value = it.copy(loading = false)
            }
        }
    }

    fun refreshStock() {
        val screen = mutableScreen.value as? SessionScreen.StockActualization ?: return
        showStock(screen.copy(loading = true, refreshing = true, message = null), refresh = true, force = true)
    }

    fun selectStockStore(code: String) {
        val screen = mutableScreen.value as? SessionScreen.StockActualization ?: return
        val store = screen.snapshot?.stores?.firstOrNull { it.store.code == code }?.store
        showStock(screen.copy(storeCode = code, store = store, snapshot = screen.snapshot?.copy(items = emptyList()), loading = true), refresh = false, force = false)
    }

    fun showStockProduct(item: StockActualizationItem) {
        val screen = mutableScreen.value as? SessionScreen.StockActualization ?: return
        mutableScreen.value = screen.copy(product = item)
    }

    /** Back one level: from a product to its store, from a store to the stores, then to the dashboard. */
    fun leaveStock() {
        val screen = mutableScreen.value as? SessionScreen.StockActualization ?: return
        when {
            screen.product != null -> mutableScreen.value = screen.copy(product = null)
            screen.store != null && screen.snapshot?.allowsOtherStores != false ->
                showStock(screen.copy(storeCode = null, store = null, loading = true), refresh = false, force = false)
            else -> closeStock()
        }
    }

    fun closeStock() {
        val screen = mutableScreen.value as? SessionScreen.StockActualization ?: return
        mutableScreen.value = screen.analytics
    }

    /** Checked of open no-sales positions over the stores the profile sees, drafts applied. */
    internal suspend fun noSalesProgress(home: SessionScreen.Home, refresh: Boolean): DashboardProgress {
        val session = home.session
        if (session.profile.isPlatformRoot) return DashboardProgress()
        if (refresh && !home.offline && !hasPreparedNoSales(session)) prepareNoSales(session)
        val visibleRows = noSales.read(session)
            .filter { session.profile.canViewOtherStoresNoSales || it.storeCode == session.profile.storeCode }
        val scope = session.noSalesScope(endpoint)
        val drafts = database.noSalesDrafts()
        // Revoked draft access records empty progress even when visible rows exist.
        if (drafts.hasFlutterReceipt(scope, "access:nosales-read:revoked")) {
            return rememberDashboardProgress(session, "no-sales", DashboardProgress())
        }
        if (visibleRows.isEmpty() && !hasPreparedNoSales(session)) return cachedAnalyticsCounts(session).noSales
        val rowsByStore = visibleRows.groupBy { it.storeCode }
        val draftsById = drafts.draftsForStores(scope, rowsByStore.keys.toList()).associateBy { it.recordId }
        var checked = 0
        var total = 0
        rowsByStore.forEach { (storeCode, rows) ->
            val productIds = noSalesProducts.read(session, storeCode)?.keys
            val openRows = NoSalesReport(rows, null).currentRows(storeCode, productIds)
            checked += openRows.count { row ->
                val shown = draftsById[row.id]?.preview(row, session.profile) ?: row
                !shown.checkedAt.isNullOrBlank() && !shown.hasPendingOverviewRequest
            }
            total += openRows.size
        }
        return rememberDashboardProgress(session, "no-sales", DashboardProgress(checked, total))
    }

    /** Clustered of all products, the assignments still queued counted in. */
    internal suspend fun clustersProgress(home: SessionScreen.Home, refresh: Boolean): DashboardProgress =
        rememberDashboardProgress(home.session, "clusters", AnalyticsClusterProgress(home, this).run())

    /** Illiquids: checked of the day's positions (the illiquids repository). */
    internal suspend fun analyticsIlliquidsProgress(home: SessionScreen.Home, refresh: Boolean = false): DashboardProgress =
        coroutineScope { SessionViewModelAnalyticsIlliquidsProgress(refresh, home, this@SessionViewModel)(this) }

    /**
     * The dashboard's sync: the catalog (the whole export with [full]) and the no-sales report of the
     * profile's store, or of all stores when it has none; true when both came through.
     */
    internal suspend fun syncAnalyticsCatalog(
        home: SessionScreen.Home,
        full: Boolean,
        progress: (DashboardSyncProgress) -> Unit,
    ): Boolean {
        val session = home.session
        val products = catalog.refresh(session, force = full)
        val sales = noSales.refresh(session, session.profile.storeCode?.takeIf { it.isNotBlank() }) { phase ->
            progress(
                when (phase) {
                    NoSalesRefreshPhase.Download -> DashboardSyncProgress.Downloading
                    NoSalesRefreshPhase.Save -> DashboardSyncProgress.Saving
                },
            )
        }
        val ok = { result: CatalogSyncResult -> result == CatalogSyncResult.Updated || result == CatalogSyncResult.Current }
        return ok(products) && ok(sales)
    }

    // --- Illiquids ---
    internal val illiquids by lazy { IlliquidsReadRepository(database, api, stores, catalog, endpoint, app.cacheDir, noSalesDailySales) }
    internal val illiquidsHistory by lazy { IlliquidsHistoryRepository(api, stores, endpoint) }
    internal val illiquidsDrafts by lazy {
        IlliquidsDraftRepository(database, api, culinaryPhotoFiles, endpoint, FlutterIlliquidsOutbox(app, endpoint, api), illiquidsHistory)
    }
    internal val mutableActiveIlliquidsRights = MutableStateFlow<ActiveIlliquidsRights?>(null)
    internal val activeIlliquidsRights: kotlinx.coroutines.flow.StateFlow<ActiveIlliquidsRights?> = mutableActiveIlliquidsRights
    /** The session whose drafts sync once the open illiquids card closes. */
    internal var illiquidsResumeAfterClose: Session? = null
    internal var illiquidsJob: kotlinx.coroutines.Job? = null
    private val preparedIlliquids = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Session, Boolean>())

    /** Downloads the session's illiquids snapshot and candidates into the local read model. */
    internal suspend fun prepareIlliquids(session: Session): CatalogSyncResult =
        illiquids.refresh(session, false).also {
            if (it == CatalogSyncResult.Updated || it == CatalogSyncResult.Current) preparedIlliquids += session
        }

    internal suspend fun analyticsIlliquidsDashboardProgress(home: SessionScreen.Home, refresh: Boolean): DashboardProgress =
        coroutineScope { SessionViewModelAnalyticsIlliquidsDashboardProgress(home, refresh, this@SessionViewModel)(this) }

    /** Matches a screen of [session] that shows illiquids: their screen or the analytics dashboard. */
    internal fun illiquidsScreenPredicate(session: Session): (SessionScreen) -> Boolean =
        { activeIlliquids(session, it) != null || activeAnalyticsDashboard(session, it) != null }

    internal suspend fun reportPickingIndex(session: Session, day: String, online: Boolean, enrichment: PickingEnrichment): ReportPickingIndex? =
        readWarehousePicking(session, day)

    /** Forgets the saved session; false when the storage fails. */
    internal suspend fun clearStoredSession(): Boolean =
        try { store.clear(); true } catch (_: android.database.sqlite.SQLiteException) { false }

    /** Shows the stored illiquids of [view]'s day, then syncs them when online. */
    internal fun loadIlliquids(view: SessionScreen.Illiquids, assumeMutationQueued: Boolean = false, preserveVisibleData: Boolean = false) {
        val home = view.analytics.home
        val session = home.session
        illiquidsJob?.cancel()
        illiquidsJob = viewModelScope.launch {
            loadIlliquidsScreen(false, home, view.day, session, view.picking, view, entering = true, checksOnly = false)
            if (home.offline) return@launch
            val current = mutableScreen.value as? SessionScreen.Illiquids ?: return@launch
            coroutineScope {
                refreshIlliquidsCoroutine(this, session !in preparedIlliquids, session, assumeMutationQueued, kotlin.jvm.internal.Ref.ObjectRef(), view.day, home, current)
            }
            (mutableScreen.value as? SessionScreen.Illiquids)?.takeIf { it.analytics.home === home }?.let {
                mutableScreen.value = it.copy(loading = false, refreshing = false)
            }
        }
    }

    fun refreshIlliquids() {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        val home = view.analytics.home
        mutableScreen.value = view.copy(refreshing = true)
        illiquidsJob?.cancel()
        illiquidsJob = viewModelScope.launch {
            loadIlliquidsScreen(true, home, view.day, home.session, view.picking, view, entering = false, checksOnly = false)
            (mutableScreen.value as? SessionScreen.Illiquids)?.takeIf { it.analytics.home === home }?.let {
                mutableScreen.value = it.copy(refreshing = false)
            }
        }
    }

    fun selectIlliquidsStore(code: String?, filter: IlliquidsFilter = IlliquidsFilter.All) {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        mutableScreen.value = view.copy(store = code, filter = filter, showingPositions = true, showingDirectory = false)
    }

    /** A store's (or, with null, every store's) checked photos. */
    fun openIlliquidsGallery(store: String?) {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        mutableScreen.value = view.copy(gallery = IlliquidsGallery(store))
    }

    /** The gallery's photo shown large; null closes it. */
    fun selectIlliquidsGalleryPhoto(position: IlliquidsPosition?) {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        val gallery = view.gallery ?: return
        mutableScreen.value = view.copy(gallery = gallery.copy(preview = position?.let { it.store to it.article }))
    }

    /** [position]'s checked photo, downloaded once into the cache; null without one or when it can't be read. */
    internal suspend fun illiquidsGalleryPhoto(position: IlliquidsPosition): File? {
        val check = position.check?.takeIf { it.photo != null } ?: return null
        val session = mutableScreen.value.accountHome?.session ?: return null
        val file = File(getApplication<Application>().cacheDir, "illiquids/${check.store}_${check.article}_${check.photo.hashCode().toUInt()}")
        if (file.length() > 0L) return file
        return try {
            file.parentFile?.mkdirs()
            api.downloadIlliquidsPhoto(session, check, file)
            file
        } catch (_: AuthException) {
            null
        } catch (_: java.io.IOException) {
            null
        }
    }

    internal suspend fun shareIlliquidsGalleryPhoto(position: IlliquidsPosition, file: File): ArchiveOutput? =
        archiveOutputs.photo(file)

    /** The product of a barcode read from [position]'s photo, in the saved catalog. */
    internal suspend fun lookupIlliquidsGalleryProduct(position: IlliquidsPosition, code: String): CatalogProduct? =
        mutableScreen.value.accountHome?.session?.let { catalog.byBarcode(it, code) }

    internal fun canSearchIlliquidsGalleryPhoto(position: IlliquidsPosition): Boolean =
        mutableScreen.value.accountHome?.session?.profile?.canSearch == true

    /** A product scanned from a photo opens as its position of that store, when the check lists it. */
    fun openScannedIlliquidsGalleryProduct(position: IlliquidsPosition, product: CatalogProduct) {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        val found = view.snapshot?.positions?.firstOrNull { it.store == position.store && it.article == product.id } ?: return
        mutableScreen.value = view.copy(gallery = null, selected = found, editor = null)
    }

    /** A photo the camera took for the check form: prepared into the account's photos, then the form's. */
    fun prepareIlliquidsPhoto(source: File) {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        if (view.editor?.saving != false) return
        editIlliquidsFields { it.copy(preparing = true) }
        viewModelScope.launch {
            val id = try {
                culinaryPhotoFiles.prepare(view.analytics.home.session, source, java.util.Date())
            } catch (_: java.io.IOException) {
                null
            }
            if (id == null) illiquidsPhotoError() else editIlliquidsFields { it.copy(photoId = id, photoPreview = false, photoEdit = null, preparing = false) }
        }
    }

    fun illiquidsPhotoError() {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        mutableScreen.value = view.copy(editor = view.editor?.copy(preparing = false, message = R.string.culinary_photo_error))
    }

    fun removeIlliquidsPhoto() = editIlliquidsFields { it.copy(photoId = null, photoUrl = null, photoPreview = false, photoEdit = null) }

    fun selectIlliquidsEditorPhoto(editor: IlliquidsEditor, preview: Boolean) = editIlliquidsFields { it.copy(photoPreview = preview) }

    fun retainIlliquidsEditorPhotoEdit(editor: IlliquidsEditor, edit: CulinaryMarkedPhoto) = editIlliquidsFields { it.copy(photoEdit = edit) }

    /** The form's photo: the one just taken, else the check's uploaded one. */
    internal suspend fun illiquidsEditorPhoto(editor: IlliquidsEditor): File? {
        val session = mutableScreen.value.accountHome?.session ?: return null
        editor.photoId?.let { return culinaryPhotoFiles.file(session, it)?.takeIf(File::isFile) }
        return editor.position.takeIf { editor.photoUrl != null && it.check?.photo == editor.photoUrl }?.let { illiquidsGalleryPhoto(it) }
    }

    /** The uploaded photo's address; a photo only taken has none yet. */
    internal fun illiquidsEditorPhotoLink(editor: IlliquidsEditor): String? =
        editor.photoUrl?.takeIf { editor.photoId == null }?.let { java.net.URL(java.net.URL(endpoint), it).toString() }

    internal suspend fun shareIlliquidsEditorPhoto(editor: IlliquidsEditor, file: File): ArchiveOutput? = archiveOutputs.photo(file)

    internal fun canSearchIlliquidsEditorPhoto(editor: IlliquidsEditor): Boolean = canSearchIlliquidsGalleryPhoto(editor.position)

    fun openScannedIlliquidsEditorProduct(editor: IlliquidsEditor, product: CatalogProduct) = openScannedIlliquidsGalleryProduct(editor.position, product)

    /** The header's home button: straight back to Home. */
    fun leaveIlliquids() {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        mutableScreen.value = view.analytics.home
    }

    fun finishIlliquidsPrint() = editIlliquidsFields { it.copy(printPrompt = false) }

    /** Sends the session's queued checks again. */
    fun resumeIlliquidsSync() {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        viewModelScope.launch { resumeIlliquidsSync(this@SessionViewModel, view.analytics.home) }
    }

    /** The session's own rights when known, else what the overview allows. */
    internal fun canEditIlliquids(screen: SessionScreen.Illiquids, rights: ActiveIlliquidsRights?): Boolean =
        rights?.takeIf { it.session === screen.analytics.home.session }?.rights?.canEdit ?: (screen.snapshot?.canEdit == true)

    /** The catalog's product of [position]'s store, when the catalog holds it. */
    internal suspend fun illiquidsDetailProduct(position: IlliquidsPosition): CatalogProduct? {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return null
        return catalog.reportProduct(view.analytics.home.session, position.store, position.article)
    }

    fun selectIlliquidsFilter(filter: IlliquidsFilter) {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        mutableScreen.value = view.copy(filter = filter)
    }

    /** Opens [position]'s check form; with [detail] the product card over it. */
    fun showIlliquid(position: IlliquidsPosition, detail: Boolean = false) {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        mutableScreen.value = view.copy(selected = position, editor = IlliquidsEditor(position).takeUnless { detail })
    }

    fun editIlliquidsFields(change: (IlliquidsEditor) -> IlliquidsEditor) {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        val editor = view.editor ?: return
        mutableScreen.value = view.copy(editor = change(editor).copy(message = null))
    }

    /** Stages the open form as a draft and sends the session's drafts; the code's own refusal shows as its message. */
    fun saveIlliquidsCheck() {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        val editor = view.editor?.takeIf { it.canSave } ?: return
        val session = view.analytics.home.session
        mutableScreen.value = view.copy(editor = editor.copy(saving = true, message = null))
        viewModelScope.launch {
            val message = try {
                illiquidsDrafts.stage(session, editor, java.util.Date())
                null
            } catch (error: AuthException) {
                error.reason.messageResource()
            } catch (_: java.io.IOException) {
                R.string.illiquids_warning
            }
            val current = mutableScreen.value as? SessionScreen.Illiquids ?: return@launch
            if (message != null) {
                mutableScreen.value = current.copy(editor = current.editor?.copy(saving = false, message = message))
                return@launch
            }
            mutableScreen.value = current.copy(selected = null, editor = null)
            resumeIlliquidsSync(this@SessionViewModel, current.analytics.home)
            loadIlliquids(mutableScreen.value as? SessionScreen.Illiquids ?: return@launch, assumeMutationQueued = true)
        }
    }

    fun closeIlliquids() {
        val view = mutableScreen.value as? SessionScreen.Illiquids ?: return
        mutableScreen.value = when {
            view.gallery?.preview != null -> view.copy(gallery = view.gallery.copy(preview = null))
            view.gallery != null -> view.copy(gallery = null)
            view.selected != null -> view.copy(selected = null, editor = null)
            view.showingPositions -> view.copy(showingPositions = false, showingDirectory = true, store = null, filter = IlliquidsFilter.All)
            else -> view.analytics
        }
    }

    // Illiquids analytics (Аналитика неликвидов): report dates, a day's stores and checks.
    internal var prefetchedIlliquidsDay: ArchiveDayPreparation<IlliquidsHistoryDay>? = null

    internal fun prepareIlliquidsArchiveDay(home: SessionScreen.Home, day: String) {
        if (prefetchedIlliquidsDay?.matches(home.session, day) == true) return
        prefetchedIlliquidsDay?.data?.cancel()
        prefetchedIlliquidsDay = ArchiveDayPreparation(home.session, day, viewModelScope.async { readIlliquidsArchiveDay(home, day) })
    }

    private fun showIlliquidsHistory(loading: SessionScreen.IlliquidsHistory) {
        mutableScreen.value = loading
        viewModelScope.launch { runIlliquidsHistoryLoad(loading, loading.analytics.home.session, loading) }
    }

    fun reloadIlliquidsHistory() {
        val history = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return
        if (history.date == null) prefetchedIlliquidsDay = null
        showIlliquidsHistory(history.copy(loading = true, failed = false, error = false))
    }

    fun selectIlliquidsHistoryDate(day: ReportHistoryDate) {
        val history = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return
        showIlliquidsHistory(
            history.copy(date = day, snapshot = null, store = null, showPositions = false, period = null, loading = true, failed = false, error = false),
        )
    }

    fun selectIlliquidsHistoryStore(code: String?, filter: IlliquidsFilter = IlliquidsFilter.All) {
        val history = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return
        mutableScreen.value = history.copy(store = code, filter = filter, showPositions = true)
    }

    fun toggleIlliquidsHistorySold() {
        val history = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return
        mutableScreen.value = history.copy(onlySold = !history.onlySold)
    }

    /** Shows the checks of the 30 days up to the shown day instead of the day's; the period is read once. */
    fun toggleIlliquidsHistoryPeriod() {
        val history = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return
        val day = history.date ?: return
        val shown = history.copy(showPeriod = !history.showPeriod)
        mutableScreen.value = shown
        if (!shown.showPeriod || shown.period != null) return
        mutableScreen.value = shown.copy(periodLoading = true, periodFailed = false)
        val session = history.analytics.home.session
        viewModelScope.launch {
            val period = try {
                illiquidsHistory.period(session, shiftedCulinaryDay(day.iso, -29) ?: day.iso, day.iso, history.store)
            } catch (_: AuthException) {
                null
            } catch (_: java.io.IOException) {
                null
            } catch (_: org.json.JSONException) {
                null
            }
            val current = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return@launch
            if (current.date == day && current.analytics === history.analytics) {
                mutableScreen.value = current.copy(
                    period = period, periodLoading = false, periodFailed = period == null, showPeriod = period != null && current.showPeriod,
                )
            }
        }
    }

    /** Back: a store's checks return to the day's stores, a day to the dates, the dates (or [home]) to the dashboard. */
    fun closeIlliquidsHistory(home: Boolean = false) {
        val history = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return
        mutableScreen.value = when {
            home -> history.analytics
            history.showPositions -> history.copy(showPositions = false, store = null, filter = IlliquidsFilter.All)
            history.date != null -> history.copy(date = null, snapshot = null, period = null, showPeriod = false)
            else -> history.analytics
        }
    }

    /** A history position's checked photo shown large; null closes it. */
    fun selectIlliquidsHistoryPhoto(check: IlliquidsCheck?) {
        val history = mutableScreen.value as? SessionScreen.IlliquidsHistory ?: return
        mutableScreen.value = history.copy(photo = check)
    }

    internal suspend fun illiquidsHistoryPhoto(check: IlliquidsCheck): File? = illiquidsGalleryPhoto(check.historyPosition())

    internal suspend fun shareIlliquidsHistoryPhoto(check: IlliquidsCheck, file: File): ArchiveOutput? = archiveOutputs.photo(file)

    // --- Kitchen and culinary administration ---
    /** Opens the plan's date picker or a shipment's details while [day] and [period] are shown. */
    fun openKitchenPlanModal(day: String, period: KitchenPeriod, modal: KitchenPlanModal) {
        val kitchen = mutableScreen.value as? SessionScreen.Kitchen ?: return
        if (kitchen.day != day || kitchen.period != period) return
        mutableScreen.value = kitchen.copy(planModal = modal)
    }

    /** A dish's weight opens where the shown plan carries weight changes. */
    internal fun canOpenKitchenWeight(kitchen: SessionScreen.Kitchen, dish: KitchenDish): Boolean =
        kitchen.plan?.weightChanges == true && kitchen.plan.slots[kitchen.period]?.dishes?.any { it.id == dish.id } == true

    /** Edits the start ([before]) or end of a capture window; an unedited window starts from the shared fields. */
    fun changeCulinaryCaptureWindow(type: CulinaryCaptureType, before: Boolean, value: String) =
        changeCulinaryAdministration { administration ->
            val window = administration.captureWindows[type] ?: CulinaryCaptureWindow(
                administration.input[CulinaryControlField.CaptureBefore].orEmpty(),
                administration.input[CulinaryControlField.CaptureAfter].orEmpty(),
            )
            administration.copy(captureWindows = administration.captureWindows + (type to if (before) window.copy(before = value) else window.copy(after = value)))
        }

    /** Wakes the reminder watcher before its interval ends (a later tap, a push). */
    internal val culinaryReminderWake = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)
    internal val mutableCulinaryReminder = MutableStateFlow<CulinaryReminder?>(null)
    val culinaryReminder: kotlinx.coroutines.flow.StateFlow<CulinaryReminder?> = mutableCulinaryReminder

    /**
     * While a store account is signed in: asks which of today's control points still lack checks and
     * prompts for the first one not filled here either, again at its interval until its window ends.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    internal suspend fun watchCulinaryReminders() {
        CulinaryReminderFlow(mutableScreen).distinctUntilChanged { old, new -> old === new }.collectLatest { session ->
            mutableCulinaryReminder.value = null
            val store = session?.profile?.storeCode ?: return@collectLatest
            while (true) {
                val now = System.currentTimeMillis()
                val due = try {
                    CulinaryReminder.read(api.culinaryReminders(session), store, now)
                } catch (_: AuthException) {
                    emptyList()
                } catch (_: java.io.IOException) {
                    emptyList()
                } catch (_: org.json.JSONException) {
                    emptyList()
                }
                val shown = mutableScreen.value as? SessionScreen.Culinary
                val reminder = due.firstOrNull { reminder ->
                    val local = shown?.takeIf { it.day == reminder.target.day && it.store == reminder.target.store }
                    !hasCulinaryReminderCompletion(reminder, local?.snapshot, local?.drafts.orEmpty())
                }
                mutableCulinaryReminder.value = reminder
                kotlinx.coroutines.withTimeoutOrNull(reminder?.intervalMillis ?: 600_000L) { awaitCulinaryReminderWake() }
            }
        }
    }

    /** The reminder's "later": hidden until its next interval. */
    fun laterCulinaryReminder() {
        mutableCulinaryReminder.value = null
    }

    /** The reminder's "fill": the reminded day of the store, back to the screen it was shown over. */
    fun fillCulinaryReminder() {
        val reminder = mutableCulinaryReminder.value ?: return
        mutableCulinaryReminder.value = null
        val current = mutableScreen.value
        val home = current.accountHome ?: return
        val view = SessionScreen.Culinary(home, day = reminder.target.day, store = reminder.target.store, loading = true, reminderParent = current.takeUnless { it is SessionScreen.Home })
        mutableScreen.value = view
        loadCulinary(view)
    }
}
