/*
 * Draws one row of a group members list inside a lazy list. The row index picks a member from the
 * given list. The avatar source comes from the screen's avatar map first, then from the member's
 * own avatar, and goes to rememberChatAvatar along with the screen's home value and the view
 * model. When no image comes back, the name's uppercase initial is drawn on the avatar fill
 * instead. The name takes the leftover width, and members whose role is exactly "admin" get an
 * indigo badge with the admin string resource.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One member row in the group members list: avatar (or initial), name and,
 * for admins, an admin badge.
 */
private val groupIndigo = Color(0xFF6366F1)

class MessengerGroupSheetMemberItem(
    private val items: List<ChatMember>,
    private val screen: SessionScreen.Messenger,
    private val model: SessionViewModel,
    private val avatarFill: Brush,
    private val palette: TaskPalette,
) {
    @Composable
    operator fun invoke(_scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val member = items[index]
        // A member without a name is shown by id, so the row always has text.
        val name = member.name ?: member.id
        // A key present in screen.avatars wins over member.avatar, so member.avatar is used only
        // when the id is absent from the map.
        val avatarUrl = if (screen.avatars.containsKey(member.id)) screen.avatars[member.id] else member.avatar
        val bitmap = rememberChatAvatar(
            screen.home,
            member.id,
            avatarUrl,
            model,
        )
        // For example "bob" gives "B"; "?" appears only when the shown name is an empty string.
        val initial = name.firstOrNull()?.toString()?.uppercase() ?: "?"
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fill stays visible behind the initial whenever no bitmap is loaded.
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(avatarFill),
                contentAlignment = Alignment.Center,
            ) {
                // Crop scales the picture to cover the whole circle, trimming a non-square image
                // rather than leaving bands.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = initial,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = storefrontFont,
                    )
                }
            }
            // Weight 1f lets the name take all remaining width, which pushes any badge to the
            // row's end.
            Text(
                text = name,
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
                color = palette.ink,
                modifier = Modifier.weight(1f),
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
                lineHeight = 18.sp,
            )
            // Exact, case-sensitive match, so "Admin" or a null role shows no badge.
            if (member.role == "admin") {
                Text(
                    text = stringResource(R.string.messenger_group_admin),
                    color = groupIndigo,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp,
                    lineHeight = 13.sp,
                    modifier = Modifier.background(groupIndigo.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
            }
        }
    }
}
