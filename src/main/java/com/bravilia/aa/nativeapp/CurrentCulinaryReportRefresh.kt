/*
 * Reports whether a scheduled culinary report refresh counts as current. That is the case once
 * scheduleCulinaryReportRefreshStillOnReport is false, or else only when the screen is in one of
 * the states matched below.
 */
package com.bravilia.aa.nativeapp

/**
 * The `current` check of a scheduled culinary report refresh for [screen].
 */
internal fun SessionViewModel.currentCulinaryReportRefresh(
    screen: SessionScreen?,
    dishDay: String?,
    session: Session,
    culinary: SessionScreen.Culinary,
    kitchen: SessionScreen.Kitchen,
    day: String?,
    report: SessionScreen.CulinaryEffectiveness,
): Boolean =
    !SessionViewModel.scheduleCulinaryReportRefreshStillOnReport(
        session,
        culinary,
        dishDay,
        kitchen,
        day,
        report,
        screen,
    ) || when (screen) {
        is SessionScreen.Culinary -> when (dishDay) {
            // With no dish day, the overview check decides; with a dish day, the refresh is
            // current only while no gallery is open.
            null -> getShowsCulinaryOverview(screen)
            else -> screen.gallery == null
        }
        is SessionScreen.Kitchen -> screen.showsKitchenPlan
        else -> true
    }
