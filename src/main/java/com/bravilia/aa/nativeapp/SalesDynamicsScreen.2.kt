package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle

@Composable
fun SalesDynamicsScreen(dynamics: SessionScreen.SalesDynamics, values: PaddingValues, model: SessionViewModel) {
    // Material Text inside the page inherits this style unless given its own; font padding is off
    // so line heights follow the font.
    CompositionLocalProvider(
        LocalTextStyle provides TextStyle(
            fontFamily = storefrontFont,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    ) {
        SalesDynamicsPage(dynamics, values, model)
    }
}
