/*
 * Holds reusable composable lambdas, each drawing one Text with a localized string, for button
 * labels and dialog texts. As top-level values, each lambda is created once and shared, while
 * stringResource still resolves its string on every composition, so the text follows locale
 * changes.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons, so these values can
 * be passed directly as button content.
 */
internal val newScanButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.storefront_new_scan)) }
internal val productButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.storefront_product_button)) }
internal val editFacesButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.storefront_edit_faces)) }
internal val removePositionButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.storefront_remove_position)) }
internal val saveListButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.storefront_save_list)) }
internal val scanButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.storefront_scan)) }
/**
 * Uses the same R.string.cancel resource as culinaryCancelButtonLabel, so both show identical
 * text.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
/**
 * Without a RowScope receiver, this type fits plain slots such as dialog title and text
 * parameters.
 */
internal val newScanConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.storefront_new_scan_confirm)) }
internal val newScanMessageText: @Composable () -> Unit = { Text(stringResource(R.string.storefront_new_scan_message)) }
internal val signOutButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.sign_out)) }
internal val stayButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.storefront_stay)) }
internal val discardTitleText: @Composable () -> Unit = { Text(stringResource(R.string.storefront_discard_title)) }
internal val discardMessageText: @Composable () -> Unit = { Text(stringResource(R.string.storefront_discard_message)) }
internal val culinaryDateDoneLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.culinary_date_done)) }
internal val culinaryCancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
/**
 * Has no RowScope receiver, so it cannot fill a button content slot.
 */
internal val facesValueText: @Composable () -> Unit = { Text(stringResource(R.string.storefront_faces_value)) }
