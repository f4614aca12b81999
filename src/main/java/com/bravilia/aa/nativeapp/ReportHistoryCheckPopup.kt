package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * Passing fontFamily overrides the font the surrounding text style would give.
 */
internal val ReportHistoryCheckPopupRetryText: @Composable RowScope.() -> Unit = {
    Text("Повторить", fontFamily = storefrontFont)
}

/**
 * Falls back to storefrontFont. The check popup provides archiveCheckFont for everything inside
 * its card.
 */
val LocalArchiveCardFont = staticCompositionLocalOf { storefrontFont }
internal val archiveCheckFont = FontFamily(Font(R.font.montserrat_regular))
