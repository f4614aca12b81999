package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Shows the call controls and bumps the activity counter, which restarts their hide timer. */
internal fun bumpControls(visible: MutableState<Boolean>, activity: MutableLongState) {
    visible.value = true
    activity.longValue += 1
}
