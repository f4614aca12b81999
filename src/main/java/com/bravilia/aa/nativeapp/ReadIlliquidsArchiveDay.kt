/*
 * Fetches one day of illiquids history for the home screen's session.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.readIlliquidsArchiveDay(
    home: SessionScreen.Home,
    day: String
): IlliquidsHistoryDay = illiquidsHistory.day(home.session, day)
