package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Positive displacement always means toward dialing; direction flips the sign of drag and fling
 * velocity so either swipe side works.
 */
private suspend fun CoroutineScope.messengerSwipeGesture(
    pointerInput: PointerInputScope,
    direction: Float,
    displacement: MutableFloatState,
    currentDial: State<() -> Unit>,
) {
    var animationJob: Job? = null
    // While true, drags no longer move the row and further settles are ignored, so a dial fires
    // once per swipe.
    var calling = false
    val velocityTracker = VelocityTracker()
    // Lets onDragEnd ignore velocity when the finger paused more than 40 ms before release.
    var lastMovementTime = 0L
    val minimumFlingVelocity = with(pointerInput) { 700.dp.toPx() }
    val maximumCrossAxisVelocity = with(pointerInput) { 400.dp.toPx() }
    // Scales fling speed into the animation's start velocity, e.g. 1800 px/s with a divisor of 900
    // px gives 2.
    val settleVelocityDivisor = with(pointerInput) { 300.dp.toPx() }
    // Animates the row fully out (then dials and springs back) or back to rest.
    fun settle(shouldCall: Boolean, initialVelocityPx: Float) {
        if (calling) return
        animationJob?.cancel()
        calling = shouldCall
        animationJob = launch {
            val width = pointerInput.size.width.toFloat()
            // Animates in width fractions: 200 px on a 400 px row starts at 0.5.
            animateInboxSwipe(displacement.value / width, if (shouldCall) 1f else 0f, initialVelocityPx) {
                fraction -> displacement.value = fraction * width
            }
            if (shouldCall) {
                // Dials only after the row is fully out, then springs it back to rest.
                currentDial.value()
                animateInboxSwipe(1f, 0f, 0f) { fraction ->
                    displacement.value = fraction * width
                }
            }
            calling = false
        }
    }
    pointerInput.detectDragGestures(Orientation.Horizontal,
        onDragStart = { change, _, _ ->
            if (!calling) animationJob?.cancel()
            velocityTracker.resetTracking()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            lastMovementTime = change.uptimeMillis
        },
        onDragEnd = { change ->
            val velocity = velocityTracker.calculateVelocity()
            val velocityX = velocity.x * direction
            val velocityY = velocity.y.absoluteValue
            val velocityXAbs = velocityX.absoluteValue
            val recentMovement = change.uptimeMillis - lastMovementTime <= 40L
            val isFastGesture = recentMovement &&
                velocityXAbs >= minimumFlingVelocity &&
                velocityXAbs - velocityY >= maximumCrossAxisVelocity
            val position = displacement.value
            val width = pointerInput.size.width
            settle(
                shouldCall = position > 0f &&
                    (position >= width || if (isFastGesture) velocityX > 0f else position > width * .4f),
                initialVelocityPx = if (isFastGesture && position > 0f && position < width)
                    velocityX / settleVelocityDivisor else 0f,
            )
        },
        onDragCancel = { settle(false, 0f) },
        onDrag = { change, drag ->
            for (historical in change.historical) {
                velocityTracker.addPosition(historical.uptimeMillis, historical.position)
            }
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            if (drag.x != 0f) lastMovementTime = change.uptimeMillis
            if (!calling) {
                // Clamped to 0..width so the row never moves backward or past its own width.
                displacement.value = (displacement.value + drag.x * direction)
                    .coerceIn(0f, pointerInput.size.width.toFloat())
            }
        })
}

private val directColors = listOf(Color(0xFF22C55E), Color(0xFF16A34A))

private val chatOnlineColors = listOf(
    Color(0xFF22C55E),
    Color(0xFF06B6D4),
    Color(0xFF3B82F6),
)

private val groupColors = listOf(Color(0xFF6366F1), Color(0xFF818CF8))

private val communityColors = listOf(Color(0xFFF97316), Color(0xFFFB923C))

private val unreadBlue = Color(0xFF3B82F6)

@Composable
fun MessengerUnreadCount(
    count: Long,
    dark: Boolean,
    iconScale: Float,
) {
    val red = Color(0xFFEF4444)
    val shape = RoundedCornerShape(10.dp)
    val description = stringResource(R.string.messenger_unread, count)
    Row(
        modifier = Modifier
            .dropShadow(
                shape,
                Shadow(
                    radius = 8.dp,
                    color = red.copy(alpha = if (dark) 0.27f else 0.35f),
                    offset = DpOffset(0.dp, 3.dp),
                ),
            )
            .background(
                Brush.horizontalGradient(listOf(red, Color(0xFFDC2626))),
                shape,
            )
            .semantics {
                contentDescription = description
            }
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(12.dp * iconScale),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(
                symbol = '\uF3E2',
                color = Color.White,
                size = 12,
                scaleWithText = iconScale != 1f,
            )
        }
        Text(
            "$count",
            color = Color.White,
            fontSize = 13.sp,
            lineHeight = 16.sp,
            letterSpacing = 0.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = storefrontFont,
        )
    }
}

@Composable
fun MessengerChatRow(
    chat: ChatConversation,
    preview: String,
    palette: TaskPalette,
    online: Boolean,
    avatar: ImageBitmap?,
    enabled: Boolean,
    dial: (() -> Unit)? = null,
    open: () -> Unit,
) {
    val unreadCount = chat.unread
    val onlineDescription = stringResource(R.string.messenger_online)
    val onlineModifier = if (online) Modifier.semantics { stateDescription = onlineDescription } else Modifier
    MessengerSwipeCall(
        id = chat.id,
        label = stringResource(R.string.messenger_call_dial_person, chat.title),
        palette = palette,
        dial = if (enabled) dial else null,
    ) { swipeModifier ->
        Column(
            modifier = swipeModifier
                .then(onlineModifier)
                .fillMaxWidth()
                .clickable(enabled = enabled, role = Role.Button, onClick = open),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val colors = if (chat.type == "direct") directColors else groupColors
                MessengerAvatar(
                    name = chat.title,
                    size = if (online) 56.dp else 50.dp,
                    colors = colors,
                    icon = if (chat.type == "direct") null else '\uF741',
                    online = online,
                    avatar = avatar,
                    ringColors = chatOnlineColors,
                )

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (chat.type != "direct") {
                            ReportGlyph(
                                symbol = '\uF741',
                                color = if (palette.dark) Color(0xFFAEAEB2) else Color(0xFF8E8E93),
                                size = 14,
                                modifier = Modifier.padding(end = 4.dp),
                            )
                        }
                        MessengerRowTitle(
                            title = chat.title,
                            palette = palette,
                            modifier = Modifier.weight(1f),
                            bold = unreadCount > 0,
                        )
                        chat.lastMessage?.let { last ->
                            Text(
                                messengerInboxTimeLabel(last.sentAt),
                                color = if (unreadCount > 0) unreadBlue else palette.muted,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                                letterSpacing = 0.sp,
                                fontFamily = storefrontFont,
                            )
                        }
                    }

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        MessengerRowDetail(
                            detail = preview,
                            color = if (unreadCount > 0) palette.ink else palette.muted,
                            modifier = Modifier.weight(1f),
                            weight = if (unreadCount > 0) FontWeight.Medium else FontWeight.Normal,
                        )
                        if (unreadCount > 0) {
                            Text(
                                unreadCount.toString(),
                                modifier = Modifier
                                    .background(
                                        Brush.linearGradient(listOf(unreadBlue, Color(0xFF1D4ED8))),
                                        RoundedCornerShape(10.dp),
                                    )
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                                letterSpacing = 0.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = storefrontFont,
                            )
                        }
                    }
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.8.dp)
                    .background(if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFE5E5EA)),
            )
        }
    }
}

private const val INBOX_OPEN_DURATION_PER_FRACTION_MS = 200

/**
 * Leading-edge swipe that reveals a call strip behind the row. With [dial] null the row is
 * shown without the gesture.
 */
@Composable
private fun MessengerSwipeCall(
    id: String,
    label: String,
    palette: TaskPalette,
    dial: (() -> Unit)?,
    row: @Composable (Modifier) -> Unit,
) {
    if (dial == null) {
        row(Modifier)
        return
    }
    val currentDial by rememberUpdatedState(dial)
    var displacement by remember(id) { mutableFloatStateOf(0f) }
    val leftToRight = LocalLayoutDirection.current == LayoutDirection.Ltr
    val direction: Float = if (leftToRight) 1f else -1f
    val gesture = Modifier.pointerInput(id, direction) {
        try {
            coroutineScope {
                var animationJob: Job? = null
                // While true, the row ignores new swipes so a dial fires once per swipe.
                var calling = false
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val width = size.width.coerceAtLeast(1).toFloat()
                    val tracker = VelocityTracker()
                    var gestureLock: Boolean? = null
                    while (true) {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                        if (change == null || !change.pressed) {
                            break
                        }
                        val dx = change.positionChange().x * direction
                        val dy = change.positionChange().y
                        if (gestureLock == null) {
                            gestureLock = when {
                                dx > 0f && abs(dx) >= abs(dy) -> true
                                abs(dy) > 0f -> false
                                else -> null
                            }
                        }
                        if (gestureLock == false) {
                            break
                        }
                        if (gestureLock == true) {
                            change.consume()
                            if (!calling) {
                                animationJob?.cancel()
                                tracker.addPosition(change.uptimeMillis, change.position)
                                displacement = (displacement + dx).coerceIn(0f, width)
                            }
                        }
                    }
                    if (gestureLock == true && !calling) {
                        val fraction = displacement / width
                        val velocity = tracker.calculateVelocity().x * direction / width
                        val targetFraction = if (fraction > 0.5f) 1f else 0f
                        animationJob?.cancel()
                        calling = targetFraction == 1f
                        animationJob = launch {
                            animateInboxSwipe(fraction, targetFraction, velocity) {
                                displacement = it * width
                            }
                            if (targetFraction == 1f) {
                                currentDial()
                                animateInboxSwipe(1f, 0f, 0f) {
                                    displacement = it * width
                                }
                            }
                            calling = false
                        }
                    }
                }
            }
        } finally {
            displacement = 0f
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()
            .then(gesture),
    ) {
        if (displacement > 0f) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(bottom = 2.dp)
                    .background(Brush.horizontalGradient(directColors), RoundedCornerShape(12.dp))
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ReportGlyph(symbol = '\uF4B9', color = Color.White, size = 18)
                    Text(
                        stringResource(R.string.messenger_swipe_call),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = storefrontFont,
                    )
                }
            }
        }
        row(
            Modifier
                .graphicsLayer { translationX = displacement * direction }
                .background(if (palette.dark) palette.card else palette.page)
                .semantics {
                    customActions = listOf(
                        CustomAccessibilityAction(label) {
                            dial()
                            true
                        },
                    )
                },
        )
    }
}

internal suspend fun animateInboxSwipe(
    start: Float,
    target: Float,
    flingVelocity: Float,
    update: (Float) -> Unit,
) {
    if (start == target) {
        return
    }
    if (flingVelocity == 0f) {
        val durationMillis = (
            INBOX_OPEN_DURATION_PER_FRACTION_MS *
                abs(target - start)
            ).roundToInt()
        animate(
            initialValue = start,
            targetValue = target,
            animationSpec = tween(durationMillis, easing = LinearEasing),
        ) { value, _ -> update(value) }
        return
    }
    val durationScale = coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    if (durationScale == 0f) {
        update(target)
        return
    }

    // Critically damped spring aimed slightly past the target so it is actually reached.
    val stiffness = sqrt(500.0)
    val restPosition = target + if (target == 1f) 0.01 else -0.01
    val startFromRest = start - restPosition
    val velocityTerm = flingVelocity + stiffness * startFromRest
    val startNanos = withFrameNanos { it }
    while (true) {
        val elapsedSeconds = (withFrameNanos { it } - startNanos) / (durationScale * 1_000_000_000.0)
        val position = restPosition + (startFromRest + velocityTerm * elapsedSeconds) *
            exp(-stiffness * elapsedSeconds)
        update(position.coerceIn(0.0, 1.0).toFloat())
        if (if (target == 1f) !(position < 1.0) else !(position > 0.0)) {
            return
        }
    }
}

@Composable
fun MessengerContactRow(
    contact: ChatContact,
    presence: ChatPresence?,
    avatar: ImageBitmap?,
    palette: TaskPalette,
    enabled: Boolean,
    open: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    val onlineDescription = stringResource(R.string.messenger_online)
    val role = when (val lower = contact.role.lowercase()) {
        "categorymanager" -> "categoryManager"
        "systemanalyst" -> "director"
        "category_manager" -> "categoryManager"
        "chef" -> "seller"
        "souschef" -> "seller"
        else -> lower
    }
    val roleLabel = stringResource(homeRole(role) ?: R.string.home_seller)
    val store = contact.store ?: stringResource(R.string.messenger_head_office)
    val online = presence?.online == true
    val onlineModifier = if (online) Modifier.semantics { stateDescription = onlineDescription } else Modifier
    Row(
        modifier = onlineModifier
            .fillMaxWidth()
            .dropShadow(
                shape,
                Shadow(
                    radius = 10.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) 0.25f else 0.06f),
                    offset = DpOffset(0.dp, 3.dp),
                ),
            )
            .background(
                if (palette.dark) Color(0xFF1C1C1E) else Color.White,
                shape,
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = open)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MessengerAvatar(
            name = contact.name,
            size = 56.dp,
            colors = directColors,
            online = online,
            avatar = avatar,
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            MessengerRowTitle(contact.name, palette)
            MessengerRowDetail("$roleLabel · $store", palette.muted, size = 12)
        }
        if (!online) {
            val lastSeen = presence?.lastSeen ?: messengerTimestamp(contact.lastSeen)
            lastSeen?.let { MessengerRowDetail(messengerLastSeenText(it), palette.muted, size = 11) }
        }
    }
}

@Composable
fun MessengerCommunityRow(
    community: ChatCommunity,
    palette: TaskPalette,
    enabled: Boolean,
    open: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(
                shape,
                Shadow(
                    radius = 10.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) 0.25f else 0.06f),
                    offset = DpOffset(0.dp, 3.dp),
                ),
            )
            .background(
                if (palette.dark) Color(0xFF1C1C1E) else Color.White,
                shape,
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = open)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MessengerAvatar(
            name = community.name,
            size = 50.dp,
            colors = communityColors,
        )

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ReportGlyph(symbol = '\uF8B5', color = palette.muted, size = 14)
                MessengerRowTitle(community.name, palette, Modifier.weight(1f))
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val count = community.channels.size
                MessengerRowDetail(
                    community.description
                        ?: pluralStringResource(R.plurals.messenger_channels, count, count),
                    palette.muted,
                    Modifier.weight(1f),
                )
                ReportGlyph(symbol = '\uF3D3', color = palette.muted, size = 16)
            }
        }
    }
}

@Composable
private fun MessengerAvatar(
    name: String,
    size: Dp,
    colors: List<Color>,
    icon: Char? = null,
    online: Boolean = false,
    avatar: ImageBitmap? = null,
    ringColors: List<Color> = listOf(Color(0xFF10B981), Color(0xFF3B82F6)),
) {
    Box(
        modifier = Modifier
            .size(size)
            .then(
                if (online) {
                    Modifier
                        .background(
                            Brush.linearGradient(ringColors),
                            CircleShape,
                        )
                        .padding(2.5.dp)
                } else {
                    Modifier
                },
            )
            .clip(CircleShape)
            .background(Brush.linearGradient(colors)),
        contentAlignment = Alignment.Center,
    ) {
        if (avatar != null) {
            Image(
                bitmap = avatar,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (icon != null) {
            ReportGlyph(symbol = icon, color = Color.White, size = 22)
        } else {
            Text(
                name.firstOrNull()?.toString()?.uppercase() ?: "?",
                color = Color.White,
                fontSize = 20.sp,
                lineHeight = 24.sp,
                letterSpacing = 0.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
        }
    }
}

@Composable
private fun MessengerRowTitle(
    title: String,
    palette: TaskPalette,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
) {
    Text(
        title,
        modifier = modifier,
        color = palette.ink,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.SemiBold,
        fontFamily = storefrontFont,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun MessengerRowDetail(
    detail: String,
    color: Color,
    modifier: Modifier = Modifier,
    size: Int = 14,
    weight: FontWeight = FontWeight.Normal,
) {
    Text(
        detail,
        modifier = modifier,
        color = color,
        fontSize = size.sp,
        lineHeight = (size + 3).sp,
        letterSpacing = 0.sp,
        fontWeight = weight,
        fontFamily = storefrontFont,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun messengerLastSeenText(epoch: Long): String {
    val delta = System.currentTimeMillis() - epoch
    val minutes = TimeUnit.MILLISECONDS.toMinutes(delta)
    val hours = TimeUnit.MILLISECONDS.toHours(delta)
    val days = TimeUnit.MILLISECONDS.toDays(delta)
    return when {
        minutes < 1 -> stringResource(R.string.messenger_recent_now)
        minutes < 60 -> stringResource(R.string.messenger_recent_minutes_ago, minutes)
        hours < 24 -> stringResource(R.string.messenger_recent_hours_ago, hours)
        days == 1L -> stringResource(R.string.messenger_yesterday)
        days < 7 -> SimpleDateFormat("EE", Locale.forLanguageTag("ru"))
            .format(Date(epoch))
            .replaceFirstChar { it.titlecase() }
        else -> SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(epoch))
    }
}
