/*
 * Reads server JSON to decide whether an account notice demands an update, and whether a channel
 * offers a newer release, producing an AppUpdateTarget only when the version and APK path pass
 * validation. The Context helpers then check install permission, open the settings screen that
 * grants it, and wrap a downloaded APK in an install intent through a FileProvider URI.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

/**
 * Returns true only when the notice names the reported version and that version parses and is
 * below a parseable minVersion; for example, 1.2.0 against 1.3.0 gives true, and any missing field
 * gives false.
 */
fun JSONObject.isAccountAppUpdateNotice(): Boolean {
    if (opt("currentVersion") != reportedAppVersion) return false
    val current = UpdateVersion.parse(reportedAppVersion) ?: return false
    val minimum =
        (opt("minVersion") as? String)?.let(UpdateVersion::parse) ?: return false
    return current < minimum
}

fun JSONObject.appUpdateTarget(
    channel: AppUpdateChannel,
    installed: String,
): AppUpdateTarget? {
    if (opt("success") != true) return null
    val installedVersion = UpdateVersion.parse(installed) ?: return null
    val versionName = (opt(channel.versionField) as? String)?.trim() ?: return null
    val version = UpdateVersion.parse(versionName) ?: return null
    // An equal or older release gives no target, so reinstalling the same build is never offered.
    if (version <= installedVersion) return null
    val minimumSupported =
        (opt("minAppVersion") as? String)?.let(UpdateVersion::parse)
    // A release older than the server's own minimum is rejected instead of being offered.
    if (minimumSupported != null && version < minimumSupported) return null
    val path =
        (opt("apkUrl") as? String)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: channel.defaultApk
    // A missing or blank apkUrl falls back to the channel default, and that default is validated
    // the same way.
    if (!path.startsWith("/app/releases/") || !path.endsWith(".apk")) return null
    // Only plain file-name segments are allowed below the releases directory
    if (path.removePrefix("/app/releases/").split('/').any { segment ->
        segment.isEmpty() ||
            segment == "." ||
            segment == ".." ||
            segment.any { it !in 'a'..'z' && it !in 'A'..'Z' && it !in '0'..'9' && it !in "._-" }
    }
    ) {
        return null
    }
    // The update is required if the server forces it or if the installed build is below
    // minAppVersion; for example, installed 1.0 with minimum 1.1 is required.
    val required =
        opt("forceUpdate") == true ||
            (minimumSupported != null && installedVersion < minimumSupported)
    return AppUpdateTarget(
        version = versionName,
        path = path,
        required = required,
        changelog = (opt("changelog") as? String)?.trim()?.takeIf(String::isNotEmpty),
        channel = channel,
    )
}

/**
 * Below Android O there is no per-app install permission to request.
 */
fun Context.canInstallAppUpdate(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
        packageManager.canRequestPackageInstalls()

fun Context.appUpdatePermissionIntent(): Intent =
    Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))

fun Context.appUpdateInstallIntent(
    file: File,
): Intent {
    if (!file.isFile || file.length() == 0L) throw IllegalArgumentException("Downloaded APK unavailable")
    // A null parent or unknown space skips the check, and too little space throws the storage
    // exception.
    if (file.parentFile?.usableSpace?.let { it < file.length() } == true) {
        throw AppUpdateStorageException()
    }
    // The authority must match the FileProvider that the app declares with this name.
    val uri =
        FileProvider.getUriForFile(
            this,
            "$packageName.appupdate",
            file,
        )
    return Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
        .putExtra(Intent.EXTRA_RETURN_RESULT, true)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
