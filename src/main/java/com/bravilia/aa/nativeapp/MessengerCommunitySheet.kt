package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Shared by the gradient start and the shadow tint so the glow matches the button.
 */
private val communityOrange = Color(0xFFF97316)
private val communityGradient = Brush.linearGradient(listOf(communityOrange, Color(0xFFFB923C)))
internal val communityRed = Color(0xFFEF4444)
private val communityBlue = Color(0xFF3B82F6)
private val communityGreen = Color(0xFF22C55E)
private val communityInviteGradient = Brush.horizontalGradient(listOf(communityGreen, Color(0xFF16A34A)))
internal val communityChannelGradient = Brush.horizontalGradient(listOf(Color(0xFF6366F1), Color(0xFF818CF8)))
private val communitySaveGradient = Brush.horizontalGradient(listOf(communityBlue, Color(0xFF1D4ED8)))

internal val TaskPalette.communityField: Color
    get() = if (dark) border else page

@Composable
fun MessengerCommunityCreateButton(modifier: Modifier, enabled: Boolean, open: () -> Unit) {
    // Resolved here because the semantics block is not composable and cannot call stringResource.
    val desc = stringResource(R.string.messenger_community_create)
    val shape = RoundedCornerShape(16.dp)
    // Order matters: shadow comes before clip so it is drawn outside the rounded outline, clip
    // precedes background so the gradient takes the 16dp corners, and clickable comes last so its
    // ripple stays inside the clipped shape.
    Box(
        modifier
            .size(56.dp)
            .shadow(10.dp, shape, ambientColor = communityOrange, spotColor = communityOrange)
            .clip(shape)
            .background(communityGradient)
            .semantics { contentDescription = desc }
            .clickable(enabled = enabled, role = Role.Button, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph('\uf489', Color.White, 24)
    }
}
