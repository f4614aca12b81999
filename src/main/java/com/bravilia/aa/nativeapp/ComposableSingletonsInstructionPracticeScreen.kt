/*
 * Prebuilt composable lambdas, each emitting one Text, are kept as top-level values so callers can
 * pass the same instance as slot content. The first two read their captions from string resources
 * when composed, and the others use fixed Russian literals.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val pickingQueryLambda: @Composable () -> Unit = { Text(text = stringResource(id = R.string.picking_query)) }

/**
 * The caption comes from the label resource id on NoSalesFilter.All, so it changes with that
 * entry.
 */
internal val noSalesFilterAllLabelLambda: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = NoSalesFilter.All.label)) }

internal val selectPhotoLambda: @Composable RowScope.() -> Unit = { Text(text = "Выбрать фото") }

internal val takePhotoLambda: @Composable RowScope.() -> Unit = { Text(text = "Сделать фото") }

internal val deletePhotoLambda: @Composable RowScope.() -> Unit = { Text(text = "Удалить фото") }

internal val resetCheckLambda: @Composable RowScope.() -> Unit = { Text(text = "Сбросить проверку") }

internal val resetLambda: @Composable RowScope.() -> Unit = { Text(text = "Сбросить") }

internal val cancelLambda: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

internal val resetCheckQuestionLambda: @Composable () -> Unit = { Text(text = "Сбросить проверку?") }

internal val resetCheckWarningLambda: @Composable () -> Unit = { Text(text = "Все введенные данные будут удалены. Позиция станет непроверенной.") }
