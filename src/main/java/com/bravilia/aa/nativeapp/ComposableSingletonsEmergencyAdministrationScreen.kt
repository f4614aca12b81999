/*
 * Keeps fixed Material 3 text labels as composable lambdas in the fields of a singleton object, so
 * each lambda is created once and the same instance can be passed to slots on every recomposition.
 * The labels read retry, edit, who read, delete, cancel and a delete-message question. Both delete
 * labels use emergencyRed, and the last retry label uses emergencyGreen.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEmergencyAdministrationScreen {
    /**
     * The RowScope receiver means these labels can only fill Row-scoped content slots.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Повторить"
        )
    }

    val `lambda-2`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Редактировать"
        )
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Кто прочитал"
        )
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Удалить",
            color = emergencyRed
        )
    }

    val `lambda-5`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Отмена"
        )
    }

    val `lambda-6`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Удалить",
            color = emergencyRed
        )
    }

    val `lambda-7`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Отмена"
        )
    }

    /**
     * This is the only lambda here without a RowScope receiver, so it fits any plain composable
     * slot.
     */
    val `lambda-8`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Удалить сообщение?"
        )
    }

    val `lambda-9`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Повторить",
            color = emergencyGreen
        )
    }
}
