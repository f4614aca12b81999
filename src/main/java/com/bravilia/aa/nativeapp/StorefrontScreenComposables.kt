/*
 * Supplies the archive retry label as row-scoped composable content.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The string resolves when the returned lambda composes.
 */
@get:Composable
internal val archiveRetryLabel: @Composable RowScope.() -> Unit
    get() = { Text(stringResource(R.string.archive_retry), color = storefrontBlue) }
