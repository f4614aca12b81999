/*
 * Top-level composable lambdas that serve as the slot content for the clustering screen's buttons
 * and its list loading row. Because each one is a top-level val, callers reuse the same lambda
 * instance rather than creating a new one at each call site. All text comes from string resources.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
 * directly as a button's trailing lambda.
 */
internal val retryTextButton: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.archive_retry))
    }

internal val scanButtonContent: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.clustering_scan))
    }

/**
 * The LazyItemScope receiver lets this be passed to a lazy list item call. With 12dp padding on
 * each side, the 24dp spinner takes a 48dp square.
 */
internal val loadingIndicatorItem: @Composable() (LazyItemScope.() -> Unit) = {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(12.dp)
                        .size(24.dp)
                )
            }

internal val addAddressTextButton: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.clustering_address_add))
    }

internal val cancelTextButton: @Composable() (RowScope.() -> Unit) = {
            Text(stringResource(R.string.cancel))
        }

internal val doneTextButton: @Composable() (RowScope.() -> Unit) = {
            Text(stringResource(R.string.culinary_date_done))
        }

/**
 * An explicit text color replaces the color the enclosing button would otherwise supply.
 */
internal val deleteAddressTextButton: @Composable() (RowScope.() -> Unit) = {
                    Text(
                        stringResource(R.string.clustering_address_delete),
                        color = androidx.compose.ui.graphics.Color(0xFFBC2925)
                    )
                }

internal val applyButtonContent: @Composable() (RowScope.() -> Unit) = {
                    Text(stringResource(R.string.clustering_address_apply))
                }

/**
 * White text likewise overrides the button's default content color.
 */
internal val closeTextButton: @Composable() (RowScope.() -> Unit) = {
                Text(stringResource(R.string.kitchen_close), color = androidx.compose.ui.graphics.Color.White)
            }
