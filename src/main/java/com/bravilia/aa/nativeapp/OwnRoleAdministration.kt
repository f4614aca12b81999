package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The literal text is not a string resource, so it shows unchanged in every locale.
 */
internal val OwnRoleAdministrationRetryText: @Composable RowScope.() -> Unit = {
    Text("Повторить загрузку магазинов")
}
