package com.bravilia.aa.nativeapp

/**
 * A release line the app checks for updates: the /api/push endpoint that answers, the envelope
 * field holding its version, and the APK path used when the answer names none.
 */
enum class AppUpdateChannel(val endpoint: String, val versionField: String, val defaultApk: String) {
    Stable("appVersion", "version", "/app/releases/app-release.apk"),
    Beta("betaVersion", "betaVersion", "/app/releases/app-beta.apk"),
}
