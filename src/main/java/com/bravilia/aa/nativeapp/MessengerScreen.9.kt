package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// Draws one chat message bubble: its avatar, sender, quote, voice, photos, file name, removed or
// body text, and its time. A quick left swipe replies; a long press opens the message actions.
@Composable
internal fun MessengerMessage(
	message: ChatMessage,
	own: Boolean,
	palette: TaskPalette,
	showAvatar: Boolean,
	showSender: Boolean,
	avatar: ImageBitmap?,
	actions: () -> Unit,
	reply: () -> Unit,
	scaleIcons: Boolean,
	time: String,
	session: Session,
	offline: Boolean,
	loadPhoto: suspend (String) -> File,
	playback: ChatVoicePlayback,
	loadVoice: suspend (String) -> File
) {
	val fontFamily = storefrontFont
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 0.dp, vertical = 3.dp)
			.padding(end = if (own) 6.dp else 0.dp),
		horizontalArrangement = if (own) {
			Arrangement.End
		} else {
			Arrangement.Start
		},
		verticalAlignment = Alignment.Bottom
	) {
		if (!own) {
			MessengerBubbleAvatar(
				name = message.author,
				visible = showAvatar,
				avatar = avatar
			)
			Spacer(Modifier.size(6.dp))
		}
		val shape = messengerBubbleShape(own)
		val borderWidth = if (own) 0.dp else 0.5.dp
		val border = if (own) {
			Modifier
		} else {
			Modifier.border(
				borderWidth,
				Color(if (palette.dark) 0xFF3A3A3C else 0xFFE5E5EA),
				shape
			)
		}
		val replyLabel = stringResource(R.string.messenger_reply)
		val actionsLabel = stringResource(R.string.messenger_message_actions)
		// The reply callback is read through an updated state, and the swipe gesture is keyed on the
		// message id, so recomposition does not restart a running gesture.
		val onReply by rememberUpdatedState(reply)
		val swipeKey = message.id
		val gestures = Modifier
			.pointerInput(swipeKey) {
				// The tracker and the positions below live inside this pointerInput scope, so they
				// start fresh whenever the message id changes.
				val swipeTracker = VelocityTracker()
				var lastMoveTime = 0L
				var startX = 0f
				var currentX = 0f
				// The thresholds are in dp converted to pixels. At density 2, the swipe must
				// travel more than 36 px and end faster than 400 px/s to the left.
				detectDragGestures(
					orientationLock = Orientation.Horizontal,
					onDragStart = { down, _, _ ->
						swipeTracker.resetTracking()
						swipeTracker.addPosition(down.uptimeMillis, down.position)
						lastMoveTime = down.uptimeMillis
						startX = down.position.x
						currentX = startX
					},
					onDragEnd = { up ->
						// A fast left fling: far enough, still moving at release, and fast enough (px/s).
						if (startX - currentX > 18.dp.toPx() &&
							up.uptimeMillis - lastMoveTime <= 40L &&
							swipeTracker.calculateVelocity().x < -200.dp.toPx()
						) {
							onReply()
						}
					},
					onDrag = { change, dragAmount ->
						change.historical.forEach { swipeTracker.addPosition(it.uptimeMillis, it.position) }
						swipeTracker.addPosition(change.uptimeMillis, change.position)
						currentX = change.position.x
						if (dragAmount.x != 0f) lastMoveTime = change.uptimeMillis
					}
				)
			}
			.pointerInput(message) {
				// Keyed on the whole message, so a changed message restarts the long-press
				// detector.
				detectTapGestures(onLongPress = { actions() })
			}
			.semantics {
				// These mirror the long press and the swipe, so accessibility services can reach
				// both without gestures.
				customActions = listOf(
					CustomAccessibilityAction(actionsLabel) {
						actions()
						true
					},
					CustomAccessibilityAction(replyLabel) {
						reply()
						true
					},
				)
			}
		// Caps the bubble at three quarters of the screen width; on a 400 dp wide screen that is
		// 300 dp.
		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
			modifier = Modifier
				.widthIn(max = LocalConfiguration.current.screenWidthDp.dp * 0.75f)
				.dropShadow(shape, shadow = Shadow(radius = 6.dp, color = Color.Black.copy(alpha = if (palette.dark) 0.15f else 0.04f), offset = DpOffset(0.dp, 2.dp)))
				.background(
					color = messengerBubbleColor(own, palette.dark),
					shape = shape
				)
				.then(border)
				.then(gestures)
				.padding(borderWidth)
				.padding(
					start = 10.dp,
					end = 10.dp,
					top = 8.dp,
					bottom = 0.dp
				)
		) {
			// The sender name appears only on other people's bubbles, and only when it is not
			// null.
			if (!own && showSender) {
				val sender = message.author
				if (sender != null) {
					Text(
						text = sender,
						modifier = Modifier.padding(bottom = 4.dp),
						color = Color(0xFF6366F1),
						fontSize = 12.sp,
						fontWeight = FontWeight.Bold,
						fontFamily = fontFamily
					)
				}
			}
			// Either part is enough to show a quote. A missing quote text is drawn as empty.
			if (message.quote != null || message.quoteAuthor != null) {
				MessengerBubbleQuote(
					author = message.quoteAuthor,
					text = message.quote.orEmpty(),
					palette = palette
				)
			}
			// Body text appears when there is text, or when there are no photos and the message is
			// not a file, so an empty message still shows its label. A photo-only message without
			// text shows none.
			val showText = message.text != null ||
				(message.photos.isEmpty() && message.type != "file")
			val voicePath = message.voicePath
			if (voicePath != null) {
				ChatVoiceMessage(
					messageId = message.id,
					durationSeconds = message.voiceDuration,
					palette = palette,
					playback = playback,
					loadVoice = { loadVoice(voicePath) }
				)
			}
			ChatMessagePhotos(
				session = session,
				photos = message.photos,
				offline = offline,
				loadPhoto = loadPhoto
			)
			val fileName = message.fileName
			if (fileName != null) {
				Row(
					modifier = Modifier
						.background(
							if (palette.dark) {
								Color(0xFF2C2C2E).copy(alpha = 0.5f)
							} else {
								Color(0xFFF2F2F7)
							},
							RoundedCornerShape(8.dp)
						)
						.padding(8.dp),
					horizontalArrangement = Arrangement.spacedBy(8.dp),
					verticalAlignment = Alignment.CenterVertically
				) {
					ReportGlyph(
						symbol = '\uf631',
						color = Color(0xFF3B82F6),
						size = 28,
						scale = scaleIcons
					)
					Text(
						text = fileName,
						color = palette.ink,
						fontSize = 13.sp,
						fontFamily = fontFamily,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis
					)
				}
			}
			// A removed message shows only its italic label. A voice message never shows body
			// text.
			if (message.removed) {
				BasicText(
					text = label(message),
					style = TextStyle(
						color = palette.muted,
						fontSize = 14.sp,
						fontStyle = FontStyle.Italic,
						fontFamily = fontFamily,
						lineHeight = messengerHistoryLineHeight(14.sp),
						lineHeightStyle = messengerHistoryLineStyle
					)
				)
			} else if (voicePath == null && showText) {
				val hasPhotos = message.photos.isNotEmpty()
				// Separates the body text from the photos or file row above it.
				if (hasPhotos || message.type == "file") {
					Spacer(Modifier.size(6.dp))
				}
				MessengerBodyText(
					label(message),
					palette.ink
				)
			}
			MessengerBubbleTime(
				time = time,
				message = message,
				own = own,
				palette = palette,
				scaleIcons = scaleIcons
			)
		}
	}
}
