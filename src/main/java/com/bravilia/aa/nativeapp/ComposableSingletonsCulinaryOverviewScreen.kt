/*
 * Supplies one fixed RowScope lambda for button content, showing the dish-overview string as
 * semibold 20sp Text in storefrontFont.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCulinaryOverviewScreen {
    /**
     * The color is read from culinaryAdminColors() inside the lambda. It is therefore looked up
     * each time the content composes, not once when the object is first created.
     */
    val dishOverviewButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.culinary_dish_overview),
                color = culinaryAdminColors().accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
        }
}
