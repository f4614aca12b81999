package com.bravilia.aa.nativeapp

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Retry callback bound to the popup's load state and revision counter.
internal fun retryAction(
    state: MutableState<*>,
    revision: MutableIntState
): () -> Unit = {
    retry(state, revision)
}
