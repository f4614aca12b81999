package com.bravilia.aa.nativeapp

/** Test tags of the screens that tests find by tag. */
internal object Testing {
    const val PLATFORM_ORGANIZATIONS_SCREEN = "platform_organizations_screen"
    const val PLATFORM_ORGANIZATIONS_LOADING = "platform_organizations_loading"
    const val PLATFORM_ORGANIZATIONS_EMPTY = "platform_organizations_empty"
    const val PLATFORM_ORGANIZATIONS_ERROR = "platform_organizations_error"
}
