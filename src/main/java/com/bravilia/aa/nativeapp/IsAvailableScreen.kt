/*
 * Reports a screen as available unless it is Starting or its account home is busy; having no home
 * counts as available.
 */
package com.bravilia.aa.nativeapp

private suspend fun isAvailableScreen(
    screen: SessionScreen
): Boolean = when {
    screen == SessionScreen.Starting -> false
    else -> screen.getAccountHome()?.isBusy != true
}
