/*
 * Builds two private pieces of the community sheet. The first turns a community action and its
 * chat context into a display label and intent id, or null when the action should not appear. The
 * second lays out a text-field row: an optional leading search glyph, a placeholder behind
 * caller-supplied content, and a clear button that empties the query. Both read string resources,
 * so they must run during composition.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Returns the label paired with the intent id from messengerEnabledActionIntent. It returns null
 * when that call gives no intent.
 */
@Composable
private fun RowScope.communityActionDisplay(action: MessengerCommunityAction, contextPairId: String, contextGroupId: String?, enablement: List<MessengerActionEnablement>?): Pair<String, String>? {
    val labelId = when (action) {
        MessengerCommunityAction.ALL_CLANS -> R.string.messenger_community_all_clans
        MessengerCommunityAction.JOINED_CLANS -> R.string.messenger_community_joined_clans
        MessengerCommunityAction.FIND_PERSON -> R.string.find_person
        MessengerCommunityAction.OPEN_REPORTS -> R.string.messenger_community_open_reports
        MessengerCommunityAction.CLAN_ACTIVITY -> R.string.messenger_community_clan_activity
        // The CLAN_HISTORY label depends on the pair id. messengerClanHistoryTitleRole picks
        // direct-chat or group-chat details, and a null role falls back to the clan history label.
        MessengerCommunityAction.CLAN_HISTORY -> when (messengerClanHistoryTitleRole(messengerIsDirectChat(contextPairId))) {
            MessengerClanHistoryTitleRole.DIRECT_CHAT_DETAILS -> R.string.messenger_community_chat_details
            MessengerClanHistoryTitleRole.GROUP_CHAT_DETAILS -> R.string.messenger_community_group_details
            null -> R.string.messenger_community_clan_history
        }
        MessengerCommunityAction.CLAN_ROSTER -> R.string.messenger_community_clan_roster
        MessengerCommunityAction.ADMIN_REPORTS -> R.string.messenger_community_admin_reports
        MessengerCommunityAction.HOME -> R.string.messenger_community_home
        MessengerCommunityAction.HELP_CENTER -> R.string.messenger_community_help_center
        MessengerCommunityAction.TRANSACTIONS -> R.string.messenger_community_transactions
        MessengerCommunityAction.COMMERCE_HISTORY -> R.string.messenger_community_commerce_history
        MessengerCommunityAction.WALLET -> R.string.messenger_community_wallet
        MessengerCommunityAction.ACCOUNT -> R.string.messenger_community_account
        MessengerCommunityAction.SETTINGS -> R.string.messenger_community_settings
    }
    // Availability is judged from the action's id, both context ids and the optional enablement
    // list. The label itself plays no part in it.
    val availability = messengerEnabledActionIntent(
        action = action.id,
        contextPairId = contextPairId,
        contextGroupId = contextGroupId,
        actionEnablement = enablement
    )
    // An ENABLED action shows its plain label. A LIVE_CONTEXT_DISABLED action keeps its intent id,
    // but its label is wrapped in the disabled-action template, so it stays listed and is marked.
    return when (availability?.availability) {
        MessengerActionAvailability.ENABLED -> stringResource(labelId) to availability.id
        MessengerActionAvailability.LIVE_CONTEXT_DISABLED -> stringResource(
            R.string.messenger_community_disabled_action,
            stringResource(labelId)
        ) to availability.id
        null -> null
    }
}

@Composable
private fun communityFieldContent(
    minHeight: Dp,
    horizontalPadding: Dp,
    leadingIcon: Boolean,
    alignment: Int,
    palette: TaskPalette,
    query: String,
    clearEnabled: Boolean,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    content: @Composable () -> Unit,
) {
    // Vertical padding is 7dp with the leading icon and otherwise equals horizontalPadding. For
    // example, horizontalPadding 12 with no icon gives 12 on every side. An alignment of 1 centres
    // the row's children vertically, and any other value aligns them to the top.
    Row(Modifier.fillMaxWidth().heightIn(min = minHeight).padding(horizontal = horizontalPadding, vertical = if (leadingIcon) 7.dp else horizontalPadding), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = if (alignment == 1) Alignment.CenterVertically else Alignment.Top) {
        if (leadingIcon) ReportGlyph('\uf4a5', palette.muted, 16)
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn first in the same Box, so content overlays it. It is shown
            // only while the query is empty.
            if (query.isEmpty()) Text(placeholder, color = palette.muted, fontSize = 15.sp, fontFamily = storefrontFont, letterSpacing = 0.sp, lineHeight = 18.sp)
            content()
        }
        // The clear button needs both the leading icon and a non-empty query. Clicking sends "" to
        // onQueryChange, which hides the button on the next composition. When clearEnabled is
        // false, the button stays visible but ignores clicks.
        if (leadingIcon && query.isNotEmpty()) {
            // The description is resolved here because stringResource is composable and cannot be
            // called inside the semantics lambda.
            val description = stringResource(R.string.messenger_community_clear_search)
            Box(
                Modifier.size(22.dp).semantics { contentDescription = description }.clickable(
                    enabled = clearEnabled,
                    role = Role.Button,
                    onClick = { onQueryChange("") },
                ),
                contentAlignment = Alignment.Center,
            ) { ReportGlyph('\uf36e', palette.muted, 14) }
        }
    }
}
