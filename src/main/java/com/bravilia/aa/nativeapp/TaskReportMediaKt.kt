/*
 * Builds task photo paths and validates report photo addresses. taskReportMediaPath accepts an
 * address only when organization, store and task match the pattern and it resolves to a
 * same-origin path. That path must also equal the one taskPhotoPath rebuilds from those parts.
 */
@file:JvmName("TaskReportMediaKt")

package com.bravilia.aa.nativeapp

import java.util.UUID
import kotlin.text.Regex

private val taskPhotoScopePart = Regex("[A-Za-z0-9_-]{1,96}")

fun taskPhotoPath(
    organization: String,
    store: String,
    task: String,
    id: String,
): String =
    "/uploads/tasks/photos/$organization/$store/$task/$id.jpg"

fun taskReportMediaPath(
    endpoint: String,
    organization: String,
    store: String,
    task: String,
    address: String,
): String? {
    listOf(organization, store, task).forEach {
        if (!it.matches(taskPhotoScopePart)) return null
    }
    val path = sameOriginPhotoPath(endpoint, address) ?: return null
    val filename = path.substringAfterLast('/')
    val stableFilename = filename.removeSuffix(".jpg")
    // A name without the .jpg suffix, such as a.png, stays unchanged and is rejected.
    if (filename == stableFilename) return null
    // Only canonical UUID file names inside this task's own photo folder are accepted.
    if (runCatching { UUID.fromString(stableFilename).toString() }.getOrNull() != stableFilename) return null
    return path.takeIf {
        it == taskPhotoPath(organization, store, task, stableFilename)
    }
}
