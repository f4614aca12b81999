/*
 * Draws one row of a lazy list of invite candidates, taking the candidate for the given index from
 * items. A candidate counts as invited when its member id is in the pending set. An invited row's
 * click is disabled and a small progress spinner replaces the status dot. Clicking a row that is
 * not invited runs an InviteCandidateAction, which passes the candidate to calls.invite. The dark
 * flag picks the row background, while foreground and secondary colour the text.
 */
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashSet

internal class InviteCandidateRow(
    private val items: List<ChatCallInviteCandidate>,
    private val pending: HashSet<String>,
    private val dark: Boolean,
    private val calls: MessengerCalls,
    private val home: SessionScreen.Home?,
    private val model: SessionViewModel,
    private val secondary: Color,
    private val foreground: Color,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the list's item count must match items.size.
        val candidate = items[index]
        // Membership is checked by member id, so candidates with the same id share one invited
        // state.
        val invited = pending.contains(candidate.member.id)
        // The clip comes before the background so the fill follows the 14dp rounded corners. The
        // padding comes after clickable, so the whole padded row stays tappable. The click action
        // is remembered per calls and candidate pair, so a new action is built only when either of
        // them changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (dark) {
                        Color(0xFF2C2C2E)
                    } else {
                        Color(0xFFF9FAFB)
                    },
                )
                .clickable(enabled = !invited, onClick = remember(calls, candidate) { InviteCandidateAction(calls, candidate) })
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PeopleAvatar(candidate.member, home, model)
            // weight(1f) gives the text column the space left after the avatar and the trailing
            // indicator.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = candidate.member.name, color = foreground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The store line appears only when storeName is non-null.
                candidate.storeName?.let { storeName ->
                    Text(text = storeName, color = secondary, fontSize = 12.sp)
                }
            }
            // A pending invite shows a 16dp spinner. Otherwise the row shows an 8dp dot, in
            // peopleGreen when the candidate is online and in the secondary colour when not.
            if (invited) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = peoplePending, strokeWidth = 2.dp)
            } else {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(if (candidate.online) peopleGreen else secondary, CircleShape),
                )
            }
        }
    }
}
