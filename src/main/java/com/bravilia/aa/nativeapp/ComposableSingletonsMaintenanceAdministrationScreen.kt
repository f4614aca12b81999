/*
 * Two RowScope content lambdas with fixed Russian captions, each rendering a single Text for reuse
 * as slot content.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val okButtonLambda: @Composable RowScope.() -> Unit = { Text(text = "ОК") }

internal val retryLoadingLambda: @Composable RowScope.() -> Unit = { Text(text = "Повторить загрузку") }
