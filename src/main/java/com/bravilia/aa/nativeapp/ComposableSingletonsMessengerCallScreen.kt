/*
 * Supplies the call screen's dialog pieces as composable lambdas held by one object: the button
 * labels take a RowScope receiver for button content slots, while the title and glyph take none.
 * All text comes from string resources, so it follows the device locale.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMessengerCallScreen {
    /**
     * Label read from messenger_call_ok at composition time.
     */
    val okButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.messenger_call_ok))
    }

    /**
     * No receiver, so it fits plain composable slots such as a dialog title rather than button
     * content.
     */
    val titleText: @Composable () -> Unit = {
        Text(stringResource(R.string.messenger_call_title))
    }

    // White icon-font glyph, nudged slightly upwards
    val callGlyph: @Composable () -> Unit = {
        ReportGlyph('\uf4cd', Color.White, 22, Modifier.offset(y = (-0.75).dp))
    }

    /**
     * Same resource-backed pattern as okButtonText, using messenger_call_close.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.messenger_call_close))
    }
}
