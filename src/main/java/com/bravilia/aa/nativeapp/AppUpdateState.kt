/*
 * Immutable snapshot of the update flow's session, target, progress, file and error.
 */
package com.bravilia.aa.nativeapp

import java.io.File

data class AppUpdateState(
    val session: Session? = null,
    val target: AppUpdateTarget? = null,
    val downloading: Boolean = false,
    val progress: Float? = null,
    val file: File? = null,
    val error: Int? = null,
)
