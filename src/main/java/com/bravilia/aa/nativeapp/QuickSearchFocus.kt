/*
 * Moves focus to the search field and shows the software keyboard when a controller exists.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal fun requestSearchFocus(focus: FocusRequester, keyboard: SoftwareKeyboardController?) {
    focus.requestFocus()
    keyboard?.show()
}
