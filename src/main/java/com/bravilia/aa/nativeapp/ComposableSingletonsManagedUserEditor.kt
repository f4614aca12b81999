/*
 * Two more RowScope lambdas that each render one fixed Russian caption, usable wherever a RowScope
 * content slot is expected.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val retryLambda: @Composable RowScope.() -> Unit = { Text(text = "Повторить") }

internal val doneLambda: @Composable RowScope.() -> Unit = { Text(text = "Готово") }
