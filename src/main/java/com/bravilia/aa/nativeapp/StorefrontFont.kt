package com.bravilia.aa.nativeapp

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** The app's text face (Montserrat) used by the storefront, report and shell screens. */
val storefrontFont = FontFamily(Font(R.font.montserrat_regular))
