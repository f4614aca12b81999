package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val communityOrange = Color(0xFFF97316)
private val communityGradient = Brush.linearGradient(listOf(communityOrange, Color(0xFFFB923C)))
internal val communityRed = Color(0xFFEF4444)
private val communityInviteGradient = Brush.horizontalGradient(listOf(communityGreen, Color(0xFF16A34A)))

private fun LazyListScope.communityMembers(
    items: List<ChatMember>,
    palette: TaskPalette,
    writable: Boolean,
    inChannel: Boolean,
    remove: (ChatMember) -> Unit,
) {
    // Keys must be unique across the whole lazy list, so the prefix keeps member keys apart from
    // other keys in it; two members sharing an id would still collide and make Compose throw.
    items(items, key = { "member:${it.id}" }) { member ->
        val name = member.name ?: member.id
        // Only the exact role string "admin" counts; any other value is treated as a regular
        // member.
        val isAdmin = member.role == "admin"
        val avatarSize = if (inChannel) 32.dp else 36.dp
        val avatarTop = if (inChannel) 6.dp else 8.dp
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 4.dp,
                        top = avatarTop,
                        end = 4.dp,
                        bottom = avatarTop + if (inChannel) 4.dp else 6.dp,
                    ),
            horizontalArrangement = Arrangement.spacedBy(if (inChannel) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(avatarSize)
                        .background(
                            brush = if (isAdmin) communityGradient else communityInviteGradient,
                            shape = CircleShape,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = name.firstOrNull()?.toString()?.uppercase() ?: "?",
                    color = Color.White,
                    fontSize = if (inChannel) 14.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            if (inChannel) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f, fill = false),
                        color = palette.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    if (isAdmin) {
                        Text(
                            text = stringResource(R.string.messenger_community_admin),
                            modifier =
                                Modifier
                                    .background(communityOrange.copy(alpha = 0.15f), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = communityOrange,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 13.sp,
                        )
                    }
                }
            } else {
                // Unlike the channel layout, this name has no line limit and can wrap.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = name,
                        color = palette.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp,
                    )
                    if (isAdmin) {
                        Text(
                            text = stringResource(R.string.messenger_community_admin),
                            color = communityOrange,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
            // Admins never get a remove control, and nobody does unless the list is writable.
            if (writable && !isAdmin) {
                // The member's name goes into the spoken label, so each remove button says whose
                // removal it triggers.
                val description = stringResource(R.string.messenger_community_remove_member, name)
                // The 32dp outer box is the touch target; the visible red circle inside is only
                // 20dp or 26dp.
                Box(
                    modifier =
                        Modifier
                            .size(32.dp)
                            .semantics {
                                contentDescription = description
                            }.clickable(role = Role.Button) { remove(member) },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier =
                            Modifier
                                .size(if (inChannel) 20.dp else 26.dp)
                                .background(communityRed.copy(alpha = 0.1f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        ReportGlyph('\uf404', communityRed, if (inChannel) 12 else 14)
                    }
                }
            }
        }
    }
}
