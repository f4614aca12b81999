package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * This label uses refresh_warehouse rather than messenger_retry like the note screens.
 */
internal val StockActualizationScreenRetryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.refresh_warehouse))
}
