/*
 * Provides the community sheet's delete-channel confirmation texts as shared composable lambdas,
 * with both button labels taking a RowScope receiver and the title taking none.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsMessengerCommunitySheet {
    /**
     * Only this label sets a colour, communityRed; the cancel label and the title keep the default
     * text colour.
     */
    val deleteChannelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.messenger_community_delete_channel),
            color = communityRed
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val deleteTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.messenger_community_delete_title))
    }
}
