/*
 * Validated release offer: version, APK path, required flag, changelog, channel.
 */
package com.bravilia.aa.nativeapp

data class AppUpdateTarget(
    val version: String,
    val path: String,
    val required: Boolean,
    val changelog: String?,
    val channel: AppUpdateChannel,
)
