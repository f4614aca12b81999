package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * One top-level lambda instance is shared by all callers, and the RowScope receiver fits a Button
 * content slot.
 */
private val archiveOkButtonText: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.archive_ok)) }

private val archiveErrorText: @Composable () -> Unit =
    { Text(stringResource(R.string.archive_error)) }
