package com.bravilia.aa.nativeapp

/** The answer of an update check: the newer release offered, or null when there is none. */
data class AppUpdateCheck(val target: AppUpdateTarget?)
