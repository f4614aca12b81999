package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Passing fontFamily overrides the font the surrounding text style would give.
 */
internal val ReportHistoryCheckPopupRetryText: @Composable RowScope.() -> Unit = {
    Text("Повторить", fontFamily = storefrontFont)
}
