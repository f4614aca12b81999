/*
 * True unless the screen shows this very session's tasks while loading, preparing a photo or
 * sending a report.
 */
package com.bravilia.aa.nativeapp

private fun liveTasksMatch(
    request: Session,
    current: SessionScreen,
): Boolean {
    val tasks = (current as? SessionScreen.Tasks)?.takeIf { it.home.session === request }
    return tasks == null || (!tasks.loading && !tasks.preparingPhoto && !tasks.sendingReport)
}
