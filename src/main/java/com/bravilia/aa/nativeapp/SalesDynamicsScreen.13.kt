/*
 * Draws a sales-dynamics action as a pill button in the theme's primary color.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Callable only from composable code, because it reads the current MaterialTheme.
 */
@Composable
private fun DynamicsAction(text: String, onClick: () -> Unit) =
    ActionPillButton(text, MaterialTheme.colorScheme.primary, onClick)
