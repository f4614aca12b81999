package com.bravilia.aa.nativeapp

/**
 * The release channel an update is looked up in: GET {base}/api/push/{endpoint} answers with the
 * channel's version under [versionField]; [defaultApk] is used when the answer names no apkUrl.
 */
enum class AppUpdateChannel(val endpoint: String, val versionField: String, val defaultApk: String) {
    Stable("app-version", "latestVersion", "/app/releases/art-analytics.apk"),
    Beta("app-version-beta", "betaVersion", "/app/releases/art-analytics-beta.apk"),
}
