/*
 * Downloads an update APK into a cache subdirectory and accepts it only when it has the installed
 * package name, the target's version name, a higher version code and the same signer set. download
 * clears earlier downloads, runs the disk and network work on the IO dispatcher, and deletes the
 * new file if any step fails or the call is cancelled.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUpdateInstaller(
    private val context: Context,
    private val api: AuthApi,
) {
    private val directory = File(context.cacheDir, "app-updates")

    suspend fun download(
        target: AppUpdateTarget,
        progress: (Float?) -> Unit,
    ): File {
        // A random name keeps each attempt in a separate file.
        val file = File(directory, "download-${UUID.randomUUID()}.apk")
        try {
            withContext(Dispatchers.IO) {
                directory.mkdirs()
                // Leftovers are removed before downloading; a null listing skips this cleanup.
                directory.listFiles { current ->
                    current.name.startsWith("download-") && current.extension == "apk"
                }?.forEach(File::delete)
                api.downloadAppUpdate(target, file, progress)
                if (!matchesInstalledPackage(file, target)) {
                    throw IOException("APK does not match the installed package")
                }
            }
            return file
        } catch (exception: Throwable) {
            file.delete()
            throw exception
        }
    }

    private fun matchesInstalledPackage(
        file: File,
        target: AppUpdateTarget,
    ): Boolean {
        // From API 28, signing certificates replace the deprecated signatures flag.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
        val packageManager = context.packageManager
        val installed = packageManager.getPackageInfo(context.packageName, flags)
        val downloaded =
            packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        val installedSigners = appSigners(installed)
        return downloaded.packageName == installed.packageName &&
            downloaded.versionName == target.version &&
            PackageInfoCompat.getLongVersionCode(downloaded) >
            PackageInfoCompat.getLongVersionCode(installed) &&
            installedSigners.isNotEmpty() &&
            appSigners(downloaded) == installedSigners
    }

    /**
     * Converting to a set makes the comparison ignore signer order and duplicates.
     */
    private fun appSigners(packageInfo: PackageInfo): Set<Signature> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures.orEmpty()
        }.toSet()
}
