/*
 * Moves focus to the node that the given focus requester is attached to.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.focus.FocusRequester

internal fun requestVerificationFocus(focus: FocusRequester) {
    focus.requestFocus()
}
