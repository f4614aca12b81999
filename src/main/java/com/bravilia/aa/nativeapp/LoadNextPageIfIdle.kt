/*
 * Asks the model for the next notes page only while the screen reports that no load is in
 * progress.
 */
package com.bravilia.aa.nativeapp

internal suspend fun loadNextPageIfIdle(
    screen: SessionScreen.Notes,
    model: SessionViewModel
) {
    if (!screen.loading) model.loadNotesNextPage()
}
