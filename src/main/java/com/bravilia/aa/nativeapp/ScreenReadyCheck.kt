/*
 * A screen is ready when it is not Starting and its account home is not busy. A null home counts
 * as ready.
 */
package com.bravilia.aa.nativeapp

private fun isScreenReadyForNotice(screen: SessionScreen): Boolean =
    screen != SessionScreen.Starting && screen.accountHome?.isBusy != true
