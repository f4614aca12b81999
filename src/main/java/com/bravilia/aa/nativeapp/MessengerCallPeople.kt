/*
 * Builds the Compose UI for the people side of a messenger call: a slide-in panel listing who is
 * in the call, an invite dialog, a pending-invite banner, and shared row, avatar and button
 * pieces. The panel and dialog both take the call's state from a MessengerCallView and act through
 * model.messengerCalls, calling showPeople(false) or closeInviteDirectory to close themselves.
 * CallPersonRow and PeopleAvatar are internal so other call screens can reuse the same row and
 * avatar. Colors, corner radii and glyph sizes are set inline, with a small shared palette defined
 * at the top of the file.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bravilia.aa.nativeapp.R

/**
 * Shared palette; peopleGreen and peoplePending are internal so code outside this file can match
 * the microphone-on and pending colors.
 */
private val peopleIndigo = Color(0xFF6366f1)
internal val peopleGreen = Color(0xFF22c55e)
private val peopleRed = Color(0xFFef4444)
private val peopleBlue = Color(0xFF3b82f6)
internal val peoplePending = Color(0xFFf59e0b)
/**
 * The people gradient fills heading icons and other members' avatar tiles, while the self gradient
 * marks the local user's tile.
 */
private val peopleGradient = Brush.linearGradient(listOf(peopleIndigo, Color(0xFF818cf8)))
private val peopleSelfGradient = Brush.linearGradient(listOf(peopleGreen, Color(0xFF16a34a)))

@Composable
fun CallPeoplePanel(
    view: MessengerCallView,
    insets: PaddingValues,
    home: SessionScreen.Home?,
    model: SessionViewModel
) {
    // Light and dark variants are picked once here and passed down as plain colors, so child rows
    // do not query the theme themselves.
    val calls = model.messengerCalls
    val ds = artDarkTheme()
    val ink = if (ds) Color.White else Color(0xFF111827)
    val muted = if (ds) Color(0xFFa1a1aa) else Color(0xFF6b7280)
    val shape = RoundedCornerShape(topStart = 24.dp, bottomStart = 24.dp)
    // The source is remembered so it survives recomposition, and passing indication = null keeps
    // the scrim from showing a ripple when it is tapped.
    val closeInteraction = remember { MutableInteractionSource() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // A full-screen dimming scrim sits behind the panel, and tapping anywhere on it closes the
        // people view.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = .54f))
                .clickable(
                    interactionSource = closeInteraction,
                    indication = null
                ) { calls.showPeople(false) }
        )
        // The panel takes 75% of the width and the full height, anchored to the end edge. Only its
        // start corners are rounded. padding(insets) comes last in the chain, so the background
        // reaches under system bars while the content stays inside them.
        Column(
            Modifier.align(Alignment.CenterEnd).fillMaxWidth(.75f).fillMaxHeight().clip(shape).background((if (ds) Color(0xFF1c1c1e) else Color.White).copy(alpha = .92f)).drawBehind {
                // Thin accent line along the panel's leading edge.
                drawRect(
                    peopleIndigo.copy(alpha = .20f),
                    size = Size(1.dp.toPx(), size.height)
                )
            }.pointerInput(Unit) {
                // Swallow taps so they don't reach the dismissing scrim behind the panel.
                detectTapGestures {}
            }.padding(insets)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                PeopleHeadingIcon('\uF741')
                // The count is members plus one, so three remote members show 4. The pending count
                // is not included; it appears as the separate badge below.
                Text(
                    stringResource(
                        R.string.messenger_call_people_count,
                        view.members.size + 1
                    ),
                    Modifier.weight(1f),
                    color = ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The badge reads "+N" for N pending invites and is left out entirely when none
                // are pending.
                if (view.pending.isNotEmpty()) {
                    Text(
                        "+" + view.pending.size,
                        Modifier.background(peoplePending.copy(alpha = .14f), CircleShape).padding(horizontal = 7.dp, vertical = 3.dp),
                        color = peoplePending,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                PeopleClose(muted, ds) { calls.showPeople(false) }
            }
            HorizontalDivider(color = Color(if (ds) 0xFF3a3a3c else 0xFFe5e7eb))
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The local user's row is keyed "local" and shows only when view.self is non-null.
                // Its camera icon counts as on while screen sharing, and passing kick = null means
                // the user gets no remove button for themself.
                view.self?.let { self ->
                    item(key = "local") {
                        CallPersonRow(
                            member = self,
                            label = stringResource(
                                R.string.messenger_call_person_self,
                                self.name
                            ),
                            camera = view.camera || view.screenSharing,
                            muted = !view.microphone,
                            kick = null,
                            dark = ds,
                            foreground = ink,
                            home = home,
                            model = model,
                            self = true
                        )
                    }
                }
                // Each member row is keyed by member id, so Compose keeps per-row state attached
                // to the right person when the list reorders. The builder returns a lambda that is
                // invoked with this item scope and the index.
                items(view.members.size, key = { view.members[it].id }) { i ->
                    CallPeopleItemContent(view.members, view, calls, ds, ink, home, model).invoke(this, i)
                }
                // Pending keys carry a "pending-" prefix so they cannot collide with member ids or
                // "local" in the same list. For example, a pending member with id 7 gets key
                // "pending-7".
                if (view.pending.isNotEmpty()) {
                    item(key = "pending-header") {
                        Text(
                            stringResource(R.string.messenger_call_pending_people),
                            color = muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    items(view.pending.size, key = { "pending-" + view.pending[it].id }) { i ->
                        CallPeopleItemBody(view.pending, home, model, ink).invoke(this, i)
                    }
                }
            }
        }
    }
}

/**
 * Draws one call participant as a rounded card holding an avatar, a name label of up to two lines,
 * then camera and microphone status glyphs. A remove button is added only when kick is non-null.
 */
@Composable
internal fun CallPersonRow(
    member: ChatCallMember,
    label: String,
    camera: Boolean,
    muted: Boolean,
    kick: (() -> Unit)?,
    dark: Boolean,
    foreground: Color,
    home: SessionScreen.Home?,
    model: SessionViewModel,
    self: Boolean = false
) {
    Row(
        Modifier.fillMaxWidth().background(if (dark) Color(0xFF2c2c2e).copy(alpha = .60f) else Color(0xFFf9fafb), RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        PeopleAvatar(member, home, model, self)
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            Modifier.weight(1f),
            color = foreground,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // When the camera is off, the glyph uses the foreground color at 40% alpha instead of
        // blue, so it stays visible but fades into the background.
        ReportGlyph(
            if (camera) '\uF4CD' else '\uF4CC',
            if (camera) peopleBlue else foreground.copy(alpha = .4f),
            18
        )
        Spacer(Modifier.width(10.dp))
        // The microphone glyph is red when muted and green otherwise. The caller passes muted
        // already inverted from its own microphone flag.
        ReportGlyph(
            if (muted) '\uF45F' else '\uF460',
            if (muted) peopleRed else peopleGreen,
            18
        )
        // The button is announced using the person's name from the format string, and is exposed
        // as a Role.Button that runs kick when tapped.
        kick?.let {
            Spacer(Modifier.width(10.dp))
            // Remove button, announced with the person's name.
            val removeLabel = stringResource(R.string.messenger_call_remove_person, member.name)
            Box(
                Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).background(peopleRed.copy(alpha = .15f)).semantics { contentDescription = removeLabel }.clickable(role = Role.Button, onClick = it),
                contentAlignment = Alignment.Center
            ) { ReportGlyph('\uF404', peopleRed, 14) }
        }
    }
}

/**
 * Shows a dialog of people who can be invited to the call. It drops candidates who are already
 * members but keeps pending ones, passing their ids to each row so the row can treat them
 * differently.
 */
@Composable
fun CallInviteDialog(
    view: MessengerCallView,
    candidates: List<ChatCallInviteCandidate>,
    home: SessionScreen.Home?,
    model: SessionViewModel
) {
    val calls = model.messengerCalls
    val ds = artDarkTheme()
    val ink = if (ds) Color.White else Color(0xFF111827)
    val muted = if (ds) Color(0xFFa1a1aa) else Color(0xFF6b7280)
    // Ids are collected into hash sets so each candidate check in the filter is a constant-time
    // lookup, not a scan of the member list.
    val memberIds = HashSet(view.members.map(ChatCallMember::id))
    val pendingIds = HashSet(view.pending.map(ChatCallMember::id))
    // Pending candidates are not filtered out here; only current members are removed. Candidate
    // ids must be unique, because they become LazyColumn keys.
    val filtered = candidates.filter { it.member.id !in memberIds }
    // usePlatformDefaultWidth = false lets the card set its own size: a 24dp margin on each side,
    // capped at 400dp wide and 500dp tall.
    Dialog(
        onDismissRequest = calls::closeInviteDirectory,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
            Column(
                Modifier.widthIn(max = 400.dp).fillMaxWidth().heightIn(max = 500.dp).clip(RoundedCornerShape(24.dp)).background(if (ds) Color(0xFF1c1c1e) else Color.White)
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    PeopleHeadingIcon('\uF47F')
                    Text(
                        stringResource(R.string.messenger_call_invite),
                        Modifier.weight(1f),
                        color = ink,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    PeopleClose(muted, ds, calls::closeInviteDirectory)
                }
                // The empty message shows above the list when every candidate is already a member
                // or none were given. The LazyColumn below is still composed, just with no items.
                if (filtered.isEmpty()) Text(
                    stringResource(R.string.messenger_call_invite_empty),
                    Modifier.padding(20.dp),
                    color = muted
                )
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(filtered.size, key = { filtered[it].member.id }) { i ->
                        InviteCandidateRow(filtered, pendingIds, ds, calls, home, model, secondary = muted, foreground = ink).invoke(this, i)
                    }
                }
            }
        }
    }
}

/**
 * Draws a translucent pill with a small spinner and the pending names. The caller's modifier comes
 * first in the chain, so any padding it sets lies outside the pill background.
 */
@Composable
fun CallPendingBanner(members: List<ChatCallMember>, modifier: Modifier) {
    Row(
        modifier.background(
            Color.Black.copy(alpha = .48f),
            CircleShape
        ).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        CircularProgressIndicator(
            Modifier.size(12.dp),
            color = peoplePending,
            strokeWidth = 2.dp
        )
        // Names are joined with ", " into the format string, for example "A, B". Only one line is
        // shown, and longer text is cut off with an ellipsis.
        Text(
            stringResource(R.string.messenger_call_pending_names, members.joinToString(", ") { it.name }),
            color = Color.White,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * A 40dp gradient tile with a white 20-size glyph, used as the heading icon in both the panel and
 * the dialog.
 */
@Composable
private fun PeopleHeadingIcon(symbol: Char) {
    Box(
        Modifier.size(40.dp).background(peopleGradient, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        ReportGlyph(
            symbol,
            Color.White,
            20
        )
    }
}

@Composable
private fun PeopleClose(color: Color, dark: Boolean, close: () -> Unit) {
    // Close button with a localized content description.
    val label = stringResource(R.string.messenger_call_close_people)
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded 10dp shape.
    Box(
        Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(if (dark) Color(0xFF3a3a3c) else Color(0xFFf3f4f6)).semantics { contentDescription = label }.clickable(role = Role.Button, onClick = close),
        contentAlignment = Alignment.Center
    ) { ReportGlyph('\uF404', color, 14) }
}

/**
 * The avatar image is loaded only when home is non-null. Without it, the tile falls back to an
 * initial on the gradient, which is green for the local user.
 */
@Composable
internal fun PeopleAvatar(
    member: ChatCallMember,
    home: SessionScreen.Home?,
    model: SessionViewModel,
    self: Boolean = false
) {
    // The image is only used when it is non-null. Otherwise the branch below draws the first
    // letter of the name instead.
    val avatar = if (home != null) rememberChatAvatar(home, member.id, member.avatar, model) else null
    Box(
        Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(if (self) peopleSelfGradient else peopleGradient),
        contentAlignment = Alignment.Center
    ) {
        // The fallback takes the name's first character in uppercase. An empty name gives an empty
        // string, which leaves a blank tile.
        if (avatar != null) Image(
            avatar,
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        else Text(
            member.name.take(1).uppercase(),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
