/*
 * Returns one day's no-sales archive stores by passing straight through to readNoSalesArchiveDay.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.loadNoSalesArchiveDay(
    home: SessionScreen.Home,
    day: String
): List<NoSalesArchiveStore> = readNoSalesArchiveDay(home, day)
