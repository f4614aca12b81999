/*
 * Sends a photo to one destination and reports the outcome through two Compose state flags.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException

import androidx.compose.runtime.MutableState

import java.io.IOException

internal suspend fun sendPhotoToDestination(
    open: suspend (PhotoDestination) -> Boolean,
    destination: PhotoDestination,
    close: () -> Unit,
    failed: MutableState<Boolean>,
    preparing: MutableState<Boolean>
) {
    try {
        val sent = open(destination)
        // Close runs only on success; a false result just sets the failure flag.
        if (sent) close() else failed.value = true
    } catch (e: IOException) {
        failed.value = true
    } catch (e: SQLiteException) {
        failed.value = true
    } finally {
        // Clears the preparing flag on every exit, even when an uncaught exception propagates.
        preparing.value = false
    }
}
