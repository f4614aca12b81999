package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * This uses the same messenger_retry resource as the note thread's retry label.
 */
internal val NotesScreenRetryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.messenger_retry))
}
