package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Empty state for a messenger tab: icon badge, title and an optional hint.
@Composable
private fun MessengerDirectoryEmpty(
    tab: MessengerTab,
    palette: TaskPalette,
    scaleIcons: Boolean,
) {
    // The when has no else branch, so adding a MessengerTab value will not compile until it gets a
    // title here and a hint below.
    val title = when (tab) {
        MessengerTab.Chats -> R.string.messenger_empty
        MessengerTab.Contacts -> R.string.messenger_contacts_not_found
        MessengerTab.Communities -> R.string.messenger_no_communities
    }
    // Contacts maps to null, so that tab shows only the title with no hint line.
    val hint = when (tab) {
        MessengerTab.Chats -> R.string.messenger_empty_hint
        MessengerTab.Contacts -> null
        MessengerTab.Communities -> R.string.messenger_empty_communities_hint
    }
    // The two stops feed a horizontal gradient and are chosen per palette.dark, matching the glyph
    // tint picked below.
    val circle = if (palette.dark) {
        listOf(Color(0xFF1C1C1E), Color(0xFF2C2C2E))
    } else {
        listOf(Color(0xFFE5E5EA), Color(0xFFF2F2F7))
    }
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(96.dp)
                    .background(
                        Brush.horizontalGradient(circle),
                        RoundedCornerShape(28.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph(
                    icon = tab.icon,
                    color = if (palette.dark) Color(0xFF8E8E93) else Color(0xFFC7C7CC),
                    sizeParam = 44,
                    scaleIcons = scaleIcons,
                )
            }
            Text(
                stringResource(title),
                modifier = Modifier.padding(top = 20.dp),
                color = palette.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
            // When the hint is null, the second Text is skipped entirely, along with its 8.dp top
            // padding, so no empty gap is left under the title.
            if (hint != null) {
                Text(
                    stringResource(hint),
                    modifier = Modifier.padding(top = 8.dp),
                    color = palette.muted,
                    fontSize = 14.sp,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp,
                )
            }
        }
    }
}

// Picks the participant's known avatar, otherwise the fallback.
private fun SessionScreen.Messenger.chatAvatarReference(
    participant: String?,
    fallback: String?,
): String? =
    if (participant != null && participant in avatars) avatars[participant] else fallback
