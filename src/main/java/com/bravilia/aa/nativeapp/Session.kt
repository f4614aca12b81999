package com.bravilia.aa.nativeapp

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A signed-in account: its profile and the tokens the server gave it. Screens compare sessions by
 * identity, so each sign-in or restore makes a new object. Branding and culinary access change
 * while the session lives, so they are state flows.
 */
class Session(
    val profile: Profile,
    val organizationName: String,
    val culinarySession: String? = null,
    branding: OrganizationBranding? = null,
    val chatSession: String? = null,
    val storeName: String? = null,
    val platformSession: String? = null,
) {
    val branding = MutableStateFlow(branding)

    internal val culinaryAccess = MutableStateFlow(CulinaryAccess.rootDefaults(profile.isOrganizationRoot))
}
