/*
 * Returns true for every screen except SessionScreen.Starting, compared by equality.
 */
package com.bravilia.aa.nativeapp

private suspend fun isNotStartingScreen(
    screen: SessionScreen
): Boolean {
    return screen != SessionScreen.Starting
}
