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
    get() = AnalyticsAccount(organization = organization, userId = id, login = username)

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
}
