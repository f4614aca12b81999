/*
 * Reports whether the illiquids screen is idle: true when it is absent, otherwise only when
 * nothing is loading, selected or open.
 */
package com.bravilia.aa.nativeapp

internal fun SessionViewModel.illiquidsIdle(
    activeSession: Session,
    screen: SessionScreen,
): Boolean {
    val state = activeIlliquids(activeSession, screen) ?: return true
    return !state.loading &&
        state.selected == null &&
        state.editor == null &&
        state.gallery == null
}
