package com.bravilia.aa.nativeapp

/**
 * Refused while starting; a missing account home counts as idle.
 */
internal fun openNotifiedCallStart(screen: SessionScreen): Boolean {
    if (screen == SessionScreen.Starting) return false
    val home = getAccountHome(screen)
    return home == null || !home.isBusy
}
