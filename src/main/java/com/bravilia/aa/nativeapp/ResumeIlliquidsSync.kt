/*
 * Syncs the illiquids drafts for the home screen's session.
 */
package com.bravilia.aa.nativeapp

internal suspend fun resumeIlliquidsSync(model: SessionViewModel, home: SessionScreen.Home) {
    model.illiquidsDrafts.sync(home.session)
}
