/*
 * Draws a full-screen incoming call screen for a chat call event and routes the two buttons to
 * decline() and answer(), which are called inside the scope of model.messengerCalls. IncomingCall
 * resolves a display name and an optional avatar, then fades and slides its content in once per
 * room. It stacks a blurred gradient backdrop, a dark scrim, the pulsing rings from
 * IncomingCallRings, and a column holding the badge, avatar or initials, name, app name and action
 * buttons. IncomingCallAction dims a button while it is pressed, and incomingCallInitials builds
 * the text shown when there is no avatar picture.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource

/**
 * Shared palette: violet and indigo tint the rings, avatar frame and fallback fill, while green
 * and rose end the accept and decline gradients.
 */
private val incomingViolet = Color(0xFF8B5CF6)
private val incomingIndigo = Color(0xFF6366F1)
private val incomingGreen = Color(0xFF22C55E)
private val incomingRose = Color(0xFFEF4444)

@Composable
fun IncomingCall(
    event: ChatCallEvent,
    home: SessionScreen.Home?,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    val member = event.member
    // The name falls back in order: the member's name, then the event topic, then the localized
    // call title, so it is never null.
    val name = member?.name ?: event.topic ?: stringResource(R.string.messenger_call_title)
    // With no member or no home screen there is no avatar, and the initials fallback is drawn
    // instead.
    val avatar = if (member == null || home == null) {
        null
    } else {
        rememberChatAvatar(home, member.id, member.avatar, model)
    }
    // Keyed on event.room, so a new room gets fresh state starting at false; the effect then flips
    // it to true, which is what starts the enter animations below.
    val entered = remember(event.room) { mutableStateOf(false) }
    LaunchedEffect(event.room) { entered.value = true }
    // Fades from 0 to 1 over 420 ms with an ease-out curve.
    val alpha by animateFloatAsState(
        targetValue = if (entered.value) 1f else 0f,
        animationSpec = tween(durationMillis = 420, easing = CubicBezierEasing(0f, 0f, 0.58f, 1f)),
        label = "Incoming call fade",
    )
    // Slides the content up from 28 dp below its resting place to 0 over the same 420 ms.
    val lift by animateDpAsState(
        targetValue = if (entered.value) 0.dp else 28.dp,
        animationSpec = tween(durationMillis = 420, easing = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)),
        label = "Incoming call slide",
    )

    // Setting alpha in graphicsLayer fades the whole stack as one layer, backdrop and rings
    // included.
    Box(modifier = Modifier.fillMaxSize().graphicsLayer { this.alpha = alpha }) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .blur(18.dp)
                .background(
                    Brush.linearGradient(listOf(Color(0xFF0F172A), Color(0xFF1E1B4B), Color(0xFF312E81))),
                ),
        )
        // A 35% black scrim darkens the blurred gradient so the white text stays readable.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .35f)))
        // Drawn before the Column, so the rings sit behind the avatar and text.
        IncomingCallRings()

        // translationY is applied before the padding and only moves the drawing, so the slide-in
        // never changes the layout.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = lift.toPx() }
                .padding(insets)
                .padding(
                    start = 28.dp,
                    top = 12.dp,
                    end = 28.dp,
                    bottom = 24.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IncomingCallBadge(modifier = Modifier.align(Alignment.Start))
            // Weights of 2 here and 3 below split the leftover height 2:3, which places the avatar
            // block above the vertical center.
            Spacer(Modifier.weight(2f))
            // A 132 dp gradient disc with 4 dp of padding, clipped to a circle, leaves a gradient
            // ring around the avatar or initials.
            Box(
                modifier = Modifier
                    .size(132.dp)
                    .dropShadow(CircleShape, Shadow(radius = 36.dp, color = incomingIndigo.copy(alpha = .55f), spread = 2.dp, offset = DpOffset(0.dp, 12.dp)))
                    .background(Brush.linearGradient(listOf(incomingViolet, incomingIndigo)), CircleShape)
                    .padding(4.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF1E1B4B)),
                contentAlignment = Alignment.Center,
            ) {
                if (avatar != null) {
                    Image(avatar, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Box(
                        Modifier.fillMaxSize().background(Brush.linearGradient(listOf(incomingViolet.copy(alpha = .85f), incomingIndigo.copy(alpha = .85f)))),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The initials come from the resolved name, so the topic or title fallback
                        // also yields initials.
                        Text(incomingCallInitials(name), color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, letterSpacing = 0.25.sp, lineHeight = 60.sp)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
            Text(name, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, letterSpacing = (-0.5).sp, textAlign = TextAlign.Center, lineHeight = 34.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.app_name), color = Color.White.copy(alpha = .55f), fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default, letterSpacing = 0.25.sp, lineHeight = 21.sp)
            Spacer(Modifier.weight(3f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Both buttons are created in the scope of model.messengerCalls, which is where
                // decline() and answer() are resolved.
                with(model.messengerCalls) {
                    // The decline button is smaller than accept (68 dp against 76 dp), with a
                    // smaller glyph.
                    IncomingCallAction(
                        label = stringResource(R.string.messenger_call_decline),
                        symbol = '\uf762',
                        size = 68.dp,
                        glyphSize = 28,
                        start = Color(0xFFFB7185),
                        end = incomingRose,
                    ) { decline() }
                    IncomingCallAction(
                        label = stringResource(R.string.messenger_call_accept),
                        symbol = '\uf4cd',
                        size = 76.dp,
                        glyphSize = 32,
                        start = Color(0xFF4ADE80),
                        end = incomingGreen,
                    ) { answer() }
                }
            }
        }
    }
}

@Composable
private fun IncomingCallRings() {
    val transition = rememberInfiniteTransition(label = "Incoming call rings")
    // phase runs linearly from 0 to 1 every 2200 ms and restarts at 0.
    val phase by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(2200, easing = LinearEasing)), label = "Incoming call ring phase")
    Canvas(Modifier.fillMaxSize()) {
        repeat(3) { index ->
            val local = (phase + index * 0.28f) % 1f
            // The scale grows from 1 to 1.55, so the ring's outer edge grows from 100 dp to 155
            // dp. Alpha drops from 0.35 to 0 over the same span, so a ring fades out before it
            // wraps back small.
            val radiusScale = 1f + 0.55f * local
            // The stroke thickens with the scale, from 2.5 dp up to about 3.9 dp; subtracting half
            // the stroke from the radius keeps the outer edge at exactly 100 dp times the scale.
            val stroke = 2.5.dp.toPx() * radiusScale
            drawCircle(
                color = incomingViolet.copy(alpha = (1f - local) * 0.35f),
                radius = 100.dp.toPx() * radiusScale - stroke / 2f,
                style = Stroke(width = stroke),
            )
        }
    }
}

@Composable
private fun IncomingCallBadge(modifier: Modifier) {
    // A translucent pill with a border that holds a glowing green dot and the localized
    // incoming-call label.
    Row(
        modifier = modifier
            .background(Color.White.copy(alpha = .12f), RoundedCornerShape(20.dp))
            .border(1.dp, Color.White.copy(alpha = .18f), RoundedCornerShape(20.dp))
            .padding(horizontal = 13.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier
                .size(8.dp)
                .dropShadow(CircleShape, Shadow(radius = 8.dp, color = incomingGreen, spread = 1.dp))
                .background(incomingGreen, CircleShape),
        )
        Text(stringResource(R.string.messenger_call_incoming), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, letterSpacing = 0.2.sp, lineHeight = 20.sp)
    }
}

@Composable
private fun IncomingCallAction(
    label: String,
    symbol: Char,
    size: Dp,
    glyphSize: Int,
    start: Color,
    end: Color,
    action: () -> Unit,
) {
    // The same interaction source is passed to clickable, so the pressed state follows real
    // presses on this button.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The button drops to 40% alpha within 10 ms of a press and comes back over 100 ms on release.
    val alpha by animateFloatAsState(
        targetValue = if (pressed) .4f else 1f,
        animationSpec = tween(durationMillis = if (pressed) 10 else 100),
        label = "Incoming call button",
    )
    Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The alpha layer comes before the shadow and background, so both dim together. With
        // indication set to null, that dimming is the only press feedback.
        Box(
            modifier = Modifier
                .size(size)
                .graphicsLayer { this.alpha = alpha }
                .dropShadow(CircleShape, Shadow(radius = 20.dp, color = end.copy(alpha = .45f), offset = DpOffset(0.dp, 8.dp)))
                .background(Brush.linearGradient(listOf(start, end)), CircleShape)
                .semantics { contentDescription = label }
                .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = action),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(symbol, Color.White, glyphSize)
        }
        Spacer(Modifier.height(12.dp))
        // The label's own semantics are cleared so screen readers do not read the same text twice
        // next to the button's description.
        Text(label, modifier = Modifier.clearAndSetSemantics {}, color = Color.White.copy(alpha = .9f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, letterSpacing = 0.25.sp, lineHeight = 20.sp)
    }
}

/**
 * Builds up to two uppercase letters from whitespace-separated words. For example, "ocean blue
 * sky" gives "OB" and "ocean" gives "OC".
 */
private fun incomingCallInitials(name: String): String {
    // Trimming and dropping empty pieces matters because splitting an empty string still yields
    // one empty element.
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when (words.size) {
        // A blank name leaves no words, so a question mark is shown.
        0 -> "?"
        // A single word gives its first two characters, or just one if the word has only one.
        1 -> words.first().take(2)
        else -> words.take(2).joinToString("") { it.take(1) }
    }.uppercase()
}
