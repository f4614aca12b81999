package com.bravilia.aa.nativeapp

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** The app's text face (Montserrat) used by the storefront, report and shell screens. */
val storefrontFont = FontFamily(Font(R.font.montserrat_regular))

val reportIcons = FontFamily(Font(R.font.cupertino_report_icons))
val materialReportIcons = FontFamily(Font(R.font.material_report_icons))
