package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val communityGradient =
    Brush.linearGradient(listOf(communityOrange, Color(0xFFFB923C)))

@Composable
private fun ColumnScope.CommunityDetails(
    community: ChatCommunity,
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    writable: Boolean,
    model: SessionViewModel,
) {
    // Keyed on panel.newChannelId, so the typed channel name is cleared to empty whenever that id
    // changes and kept across other recompositions.
    var channelName by remember(panel.newChannelId) { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(48.dp).background(communityGradient, CircleShape), contentAlignment = Alignment.Center) {
            // An empty community name shows "?" instead of an initial.
            Text(
                community.name.firstOrNull()?.toString()?.uppercase() ?: "?",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
        }
        // Taking the leftover width keeps long names from pushing the edit button out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                community.name,
                color = palette.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                lineHeight = 25.sp,
            )
            community.description?.let {
                Text(
                    it,
                    color = palette.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only administrators get the edit button.
        if (community.administrator) {
            CommunityIcon(
                '\uf37e',
                R.string.messenger_community_edit,
                palette.communityField,
                palette.muted,
                writable,
                size = 36.dp,
                radius = 18.dp,
                pad = 16,
            ) { model.showCommunityPage(CommunityPage.Edit) }
        }
    }
    // weight(1f) gives the list only the height left under the header; a LazyColumn needs that
    // bounded height inside a Column.
    LazyColumn(
        Modifier.fillMaxWidth().weight(1f),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
    ) {
        // The channel name lives here rather than inside the list items, so typed text survives
        // items being disposed when scrolled off screen.
        communityDetailsItems(community, panel, palette, writable, model, channelName) { channelName = it }
    }
}
