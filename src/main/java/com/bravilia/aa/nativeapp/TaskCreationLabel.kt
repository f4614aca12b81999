package com.bravilia.aa.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

/** The secondary line under a product in the task product picker: its article. */
@Composable
internal fun TaskCreationLabel(article: String, palette: TaskPalette) {
    Text(stringResource(R.string.product_article, article), color = palette.muted, fontSize = 13.sp, fontFamily = storefrontFont, maxLines = 1)
}
