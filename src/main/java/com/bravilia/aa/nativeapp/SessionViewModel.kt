package com.bravilia.aa.nativeapp

import kotlin.Triple

// Screen navigation boundaries.

val SessionScreen.Storefronts.liveScope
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
