/*
 * Holds two button labels as fixed RowScope lambdas. Each one shows a single string resource as
 * Text. Because they are vals on an object, each lambda is created once and reused.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsCulinaryGalleryScreen {
    /**
     * The retry label is colored with galleryText. The session-changed label below sets no color,
     * so it keeps Text's default.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.culinary_gallery_retry),
                color = galleryText,
            )
        }

    val sessionChangedButtonContent: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.culinary_gallery_session_changed),
            )
        }
}
