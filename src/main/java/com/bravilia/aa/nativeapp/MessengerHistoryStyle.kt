/*
 * Draws the pieces of a chat history: day dividers, bubble shapes and colours, avatars, quoted
 * replies, the time and delivery footer under a bubble, and the reply draft bar above the input.
 * Text heights come from messengerHistoryLineHeight, which rounds fontSize times a ratio to whole
 * dp. The footer uses the same rounding to compute its own row height, so its text and icon sit on
 * one fixed line. MessengerBubbleTime turns a ChatMessage into footer inputs and passes the
 * delivery state only for the user's own messages. Colours come from TaskPalette, and its dark
 * flag picks between two fixed colour sets.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Proportional alignment spreads the extra line height above and below the glyphs, and Trim.None
 * keeps that space on the first and last lines, so a single-line text is exactly as tall as its
 * computed lineHeight.
 */
internal val messengerHistoryLineStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Proportional,
    trim = LineHeightStyle.Trim.None,
)

/**
 * Converts the sp size to dp with the current density, which includes font scale, then rounds and
 * converts back. At font scale 1, 12.sp becomes 12dp, then 12 × 1.219 = 14.628, which rounds to
 * 15dp and returns as 15.sp.
 */
@Composable
internal fun messengerHistoryLineHeight(fontSize: TextUnit, ratio: Float = 1.219f): TextUnit {
    val density = LocalDensity.current
    return with(density) { historyLineHeight(fontSize.toDp(), ratio).toSp() }
}

// Line height rounded to whole dp
private fun historyLineHeight(fontSize: Dp, ratio: Float = 1.219f): Dp =
    (fontSize.value * ratio).roundToInt().dp

/**
 * Corners run topStart, topEnd, bottomEnd, bottomStart. An own bubble gets a sharp 4dp bottom-end
 * corner, and any other bubble gets a sharp bottom-start corner, so the tail points toward the
 * sender's side.
 */
internal fun messengerBubbleShape(own: Boolean): RoundedCornerShape =
    RoundedCornerShape(16.dp, 16.dp, if (own) 4.dp else 16.dp, if (own) 16.dp else 4.dp)

/**
 * Order matters: the own checks come before the plain dark check, so an own bubble in dark mode
 * gets the translucent accent rather than the dark grey.
 */
internal fun messengerBubbleColor(own: Boolean, dark: Boolean): Color = when {
    own && dark -> Color(0xFF0A84FF).copy(alpha = 0.22f)
    own -> Color(0xFF007AFF).copy(alpha = 0.12f)
    dark -> Color(0xFF1C1C1E)
    else -> Color.White
}

/**
 * Centres the label in a rounded chip with vertical padding. The chip and text colours are chosen
 * by palette.dark.
 */
@Composable
internal fun MessengerDayDivider(label: String, palette: TaskPalette) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            modifier = Modifier
                .background(
                    if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFE5E5EA),
                    RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 12.dp, vertical = 5.dp),
            style = TextStyle(
                color = if (palette.dark) Color(0xFFAEAEB2) else Color(0xFF8E8E93),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = storefrontFont,
                lineHeight = messengerHistoryLineHeight(12.sp),
                lineHeightStyle = messengerHistoryLineStyle,
            ),
        )
    }
}

/**
 * Avatar circle for a bubble, showing the image when one is given and otherwise the author's
 * initial.
 */
@Composable
internal fun MessengerBubbleAvatar(author: String?, visible: Boolean, avatar: ImageBitmap?) {
    // A hidden avatar still takes a 28dp empty slot, so bubbles keep the same horizontal offset.
    if (!visible) {
        Box(modifier = Modifier.width(28.dp))
        return
    }
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(Brush.horizontalGradient(listOf(Color(0xFF22C55E), Color(0xFF16A34A)))),
        contentAlignment = Alignment.Center,
    ) {
        if (avatar != null) {
            Image(
                bitmap = avatar,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Shows the first character uppercased, so "anna" gives "A". A null or empty author
            // gives "?".
            Text(
                text = author?.firstOrNull()?.toString()?.uppercase() ?: "?",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
        }
    }
}

/**
 * IntrinsicSize.Min makes the row as tall as its text column, which lets the 3dp accent bar fill
 * that height through fillMaxHeight.
 */
@Composable
internal fun MessengerBubbleQuote(author: String?, quote: String, palette: TaskPalette) {
    Row(
        modifier = Modifier
            .padding(bottom = 6.dp)
            .height(IntrinsicSize.Min)
            .background(
                if (palette.dark) Color(0x802C2C2E) else Color(0xFFF2F2F7),
                RoundedCornerShape(8.dp),
            ),
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(Color(0xFF6366F1), RoundedCornerShape(2.dp)),
        )
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            // A blank author is skipped entirely, so no empty bold line takes up space.
            if (!author.isNullOrBlank()) {
                Text(author, color = Color(0xFF6366F1), fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Text longer than 80 characters is cut to 80 and given "...". A 100-character quote
            // therefore shows 83 characters, and the two-line limit can still ellipsize it.
            Text(
                text = if (quote.length > 80) quote.take(80) + "..." else quote,
                color = palette.muted,
                fontSize = 12.sp,
                fontFamily = storefrontFont,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The takeIf drops the delivery state for messages from others, so only own bubbles show a status
 * icon.
 */
@Composable
internal fun MessengerBubbleTime(time: String, message: ChatMessage, own: Boolean, palette: TaskPalette, scaleIcon: Boolean) {
    MessengerBubbleFooter(
        time = time,
        edited = message.editedAt != null,
        delivery = message.delivery.takeIf { own },
        palette = palette,
        scaleIcon = scaleIcon,
    )
}

/**
 * Footer line with an optional edited tag, time and delivery icon. When retry is set, the icon is
 * tappable.
 */
@Composable
internal fun MessengerBubbleFooter(
    time: String?,
    edited: Boolean,
    delivery: ChatDelivery?,
    palette: TaskPalette,
    scaleIcon: Boolean,
    retry: (() -> Unit)? = null,
) {
    // With neither time nor delivery there is nothing to draw, and a 6dp gap is left instead. In
    // this case the edited tag is not shown even when edited is true.
    if (time == null && delivery == null) {
        Spacer(modifier = Modifier.height(6.dp))
        return
    }
    // The Failed icon is drawn one size larger than the other states.
    val deliveryIconSize = if (delivery == ChatDelivery.Failed) 13 else 12
    val density = LocalDensity.current
    // Text height uses the same rounding as messengerHistoryLineHeight: an 11sp time at font scale
    // 1 gives 13.409, which rounds to 13dp. Without a time, an edited tag uses 10sp, which gives
    // 12dp.
    val timeLineHeight = if (time != null) historyLineHeight(with(density) { 11.sp.toDp() }) else if (edited) historyLineHeight(with(density) { 10.sp.toDp() }) else 0.dp
    // When scaleIcon is true, the icon slot grows with the user's font scale. Otherwise it stays a
    // fixed 12 or 13dp.
    val deliveryLineHeight = if (scaleIcon) with(density) { deliveryIconSize.sp.toDp() } else deliveryIconSize.dp
    // The row is as tall as the taller of the text line and the delivery icon
    val lineHeight = maxOf(timeLineHeight, if (delivery == null) 0.dp else deliveryLineHeight)
    // The total height is the line plus 10dp. For a Read message with a time, that is 13 + 10 =
    // 23dp, with 4dp above the row.
    Box(
        modifier = Modifier.height(10.dp + lineHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        // wrapContentHeight(unbounded = true) lets a child taller than lineHeight measure at its
        // full size, centred on the line rather than squeezed.
        Row(
            modifier = Modifier
                .padding(top = 4.dp)
                .height(lineHeight)
                .wrapContentHeight(unbounded = true),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (edited) {
                BasicText(
                    stringResource(R.string.messenger_edited_short),
                    modifier = Modifier.padding(end = 4.dp),
                    style = TextStyle(
                        color = palette.muted,
                        fontSize = 10.sp,
                        fontStyle = FontStyle.Italic,
                        fontFamily = storefrontFont,
                        lineHeight = messengerHistoryLineHeight(10.sp),
                        lineHeightStyle = messengerHistoryLineStyle,
                    ),
                )
            }
            if (time != null) {
                BasicText(
                    time,
                    style = TextStyle(
                        color = palette.muted,
                        fontSize = 11.sp,
                        fontFamily = storefrontFont,
                        lineHeight = messengerHistoryLineHeight(11.sp),
                        lineHeightStyle = messengerHistoryLineStyle,
                    ),
                )
            }
            if (delivery != null) {
                // Each delivery state has its own spoken description, set on the icon box's
                // semantics.
                val deliveryDescription = stringResource(
                    when (delivery) {
                        ChatDelivery.Sending -> R.string.messenger_delivery_pending
                        ChatDelivery.Sent -> R.string.messenger_delivery_sent
                        ChatDelivery.Delivered -> R.string.messenger_delivery_delivered
                        ChatDelivery.Read -> R.string.messenger_delivery_read
                        ChatDelivery.Failed -> R.string.messenger_delivery_failed
                    },
                )
                val deliveryGlyph = when (delivery) {
                    ChatDelivery.Sending -> 0xF4BE
                    ChatDelivery.Sent, ChatDelivery.Delivered -> 0xF8C1
                    ChatDelivery.Read -> 0xF5CC
                    ChatDelivery.Failed -> 0xF659
                }
                // Only Read and Failed get their own colours. Sending, Sent and Delivered use the
                // muted palette colour.
                val deliveryColor = when (delivery) {
                    ChatDelivery.Read -> Color(0xFF3B82F6)
                    ChatDelivery.Failed -> Color(0xFFEF4444)
                    else -> palette.muted
                }
                // The start padding separates the icon from the time and is dropped when no time
                // is shown.
                Box(
                    modifier = Modifier
                        .padding(start = if (time == null) 0.dp else 4.dp)
                        .semantics { contentDescription = deliveryDescription },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Copying retry into a local val lets it be passed as the non-null onClick in
                    // the else branch.
                    val deliver = retry
                    val touchTarget = if (deliver == null) {
                        Modifier
                    } else {
                        val label = stringResource(R.string.messenger_retry_send)
                        Modifier.semantics { contentDescription = label }.clickable(role = Role.Button, onClick = deliver)
                    }
                    // The tappable area equals the icon slot (deliveryLineHeight), and the glyph
                    // is centred in it.
                    Box(
                        modifier = touchTarget.size(deliveryLineHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        ReportGlyph(deliveryGlyph.toChar(), deliveryColor, deliveryIconSize, scaleWithText = scaleIcon)
                    }
                }
            }
        }
    }
}

/**
 * Bar above the composer showing the message being replied to, with a button to cancel the reply.
 */
@Composable
internal fun MessengerReplyDraft(
    author: String?,
    quote: String,
    palette: TaskPalette,
    canClear: Boolean,
    scaleIcon: Boolean,
    clear: () -> Unit,
) {
    val accent = Color(0xFF6366F1)
    // The whole quote goes into the spoken description, even though the visible text is shortened
    // below.
    val replyingDescription = stringResource(R.string.messenger_replying, quote)
    val closeDescription = stringResource(R.string.kitchen_close)
    Column(modifier = Modifier.fillMaxWidth().background(palette.card)) {
        // A 0.5dp top hairline separates the bar from the content above it.
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFE5E5EA)))
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(width = 3.dp, height = 32.dp).background(accent, RoundedCornerShape(2.dp)))
            // The weight(1f) gives the text column all the space left between the accent bar and
            // the close button.
            Column(modifier = Modifier.weight(1f).semantics { contentDescription = replyingDescription }) {
                if (author != null) {
                    BasicText(author, style = TextStyle(color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont))
                }
                // Quotes over 60 characters are cut to 60 plus "...", and maxLines = 1 ellipsizes
                // any that still overflow.
                BasicText(
                    text = if (quote.length > 60) quote.take(60) + "..." else quote,
                    style = TextStyle(color = palette.muted, fontSize = 13.sp, fontFamily = storefrontFont),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The 44dp box gives the close button a larger tap area than the 22-size glyph. When
            // canClear is false, taps do nothing, but the icon is still drawn.
            Box(
                modifier = Modifier.size(44.dp).semantics { contentDescription = closeDescription }.clickable(enabled = canClear, role = Role.Button, onClick = clear),
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph(0xF36E.toChar(), Color(0xFF8E8E93), 22, scaleWithText = scaleIcon)
            }
        }
    }
}
