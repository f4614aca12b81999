/*
 * Returns false while the screen is starting or its account home is busy, otherwise true.
 */
package com.bravilia.aa.nativeapp

internal fun openNotifiedChatStart(screen: SessionScreen): Boolean {
    if (screen == SessionScreen.Starting) return false
    val home = screen.accountHome
    return home == null || !home.isBusy
}
