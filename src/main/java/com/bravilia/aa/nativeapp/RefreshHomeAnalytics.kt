/*
 * Asks the model to refresh the Home analytics status for this session.
 */
package com.bravilia.aa.nativeapp

private suspend fun refreshHomeAnalytics(model: SessionViewModel, screen: SessionScreen.Home) {
    model.refreshHomeAnalyticsStatus(screen.session)
}
