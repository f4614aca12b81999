package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp

@Composable
fun MessengerCommunitySheet(
    messenger: SessionScreen.Messenger,
    palette: TaskPalette,
    model: SessionViewModel
) {
    val panel = messenger.communityPanel ?: return
    val community = messenger.community
    val screenH: Dp
    with(LocalDensity.current) {
        // containerSize is in pixels; sheet heights are fractions of this Dp value.
        screenH = LocalWindowInfo.current.containerSize.height.toDp()
    }
    // Inputs stay read-only while offline, saving or loading.
    val mutable = !messenger.home.offline && !panel.saving && !panel.loading
    val onClose = remember(model) { model::closeCommunityPanel }
    // Create needs no existing community, so it is handled before the null check on community.
    if (panel.page == CommunityPage.Create) {
        CommunitySheet(screenH * 0.8f, panel, palette, onClose) {
            CommunityDraft(null, panel, palette, mutable, onClose, model)
        }
        return
    }
    val item = community ?: return
    CommunitySheet(screenH * 0.85f, panel, palette, onClose) {
        CommunityDetails(item, panel, palette, mutable, model)
    }
    // The details sheet above is always drawn, so Edit, Invite and Channel open as a second sheet
    // stacked over it.
    when (panel.page) {
        CommunityPage.Edit -> CommunitySheet(Dp.Unspecified, panel, palette, onClose) {
            CommunityDraft(item, panel, palette, mutable, onClose, model)
        }
        CommunityPage.Invite -> CommunitySheet(screenH * 0.75f, panel, palette, onClose) {
            CommunityInvite(panel, palette, mutable, model)
        }
        // If channelId matches no channel, only the details sheet shows.
        CommunityPage.Channel -> item.channels
            .firstOrNull { it.id == panel.channelId }
            ?.let { channel ->
                CommunitySheet(screenH * 0.8f, panel, palette, onClose) {
                    CommunityChannelSettings(
                        item,
                        channel,
                        panel,
                        palette,
                        messenger.home.session.profile.id,
                        mutable,
                        model
                    )
                }
            }
        CommunityPage.Info, CommunityPage.Create -> Unit
    }
}
