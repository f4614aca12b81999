package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The literal label is not taken from resources, so the locale does not change it.
 */
internal val RolePermissionsScreenRetryText: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}
