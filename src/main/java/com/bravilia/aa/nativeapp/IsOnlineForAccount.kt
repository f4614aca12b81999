/*
 * Returns true unless the screen's current analytics account equals scope and its home is offline
 * or busy.
 */
package com.bravilia.aa.nativeapp

private suspend fun IsOnlineForAccount(
    screen: SessionScreen,
    scope: AnalyticsAccount
): Boolean {
    val home = screen.accountHome
    val session = home?.session
    val profile = session?.profile

    // If the home, session or profile is missing, this is null, which never equals the non-null
    // scope, so the result is true.
    val currentAccount =
        if (home == null || session == null || profile == null) {
            null
        } else {
            profile.analyticsAccount
        }

    // A matching account implies the home screen is present
    return currentAccount != scope || (!home!!.offline && !home.isBusy)
}
