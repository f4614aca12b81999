/*
 * Supplies reusable text contents for the task report photo screens, each resolving a string
 * resource when it composes. Four are RowScope lambdas for row-based slots, while the needs-marks
 * message takes no receiver.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

@get:Composable
internal val cancelLabel: @Composable RowScope.() -> Unit
    get() = { Text(stringResource(R.string.cancel)) }

/**
 * Uses the platform's own OK string rather than an app resource.
 */
@get:Composable
internal val okLabel: @Composable RowScope.() -> Unit
    get() = { Text(stringResource(android.R.string.ok)) }

@get:Composable
internal val needMarksMessage: @Composable () -> Unit
    get() = { Text(stringResource(R.string.task_report_need_marks)) }

@get:Composable
internal val backLabel: @Composable RowScope.() -> Unit
    get() = { Text(stringResource(R.string.back), color = Color.White) }

/**
 * Within this file, only this label and backLabel set an explicit text color.
 */
@get:Composable
internal val removePhotoLabel: @Composable RowScope.() -> Unit
    get() = { Text(stringResource(R.string.task_photo_remove), color = Color(0xFFFF6961)) }
