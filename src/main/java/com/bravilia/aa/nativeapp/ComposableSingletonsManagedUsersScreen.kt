/*
 * Keeps fixed button labels as composable lambdas held by one object, so each lambda is created
 * once when the object is first used and the same instance is reused wherever it is passed as
 * button content.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsManagedUsersScreen {
    val rolePermissionsButtonText: @Composable RowScope.() -> Unit = {
        Text("\u041f\u0440\u0430\u0432\u0430 \u0440\u043e\u043b\u0435\u0439")
    }

    /**
     * The RowScope receiver lets this lambda fill a button's content slot directly.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
    }

    /**
     * Shows the same text as retryButtonText but is a separate lambda instance.
     */
    val retryButtonTextAlt: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
    }
}
