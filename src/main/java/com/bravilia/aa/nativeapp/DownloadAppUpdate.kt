/*
 * Downloads an app update and writes each progress report into the shared app-update state.
 */
package com.bravilia.aa.nativeapp

import java.io.File

import kotlinx.coroutines.flow.update

internal suspend fun SessionViewModel.downloadAppUpdate(
    target: AppUpdateTarget,
    session: Session,
): File =
    appUpdateInstaller.download(target) { progress ->
        mutableAppUpdate.update { current ->
            if (current.session === session && current.target == target) {
                current.copy(progress = progress)
            } else {
                // If the state now holds another session (compared by identity) or another target,
                // this download's progress is dropped.
                current
            }
        }
    }
