/*
 * Builds the messenger screen in Jetpack Compose. With no open conversation it shows a searchable
 * directory of chats, contacts or communities above a tab bar; with a conversation open it shows a
 * header, the message history, unconfirmed sends and a composer. All content is read from the
 * SessionScreen.Messenger snapshot passed in, and every user action is a call on SessionViewModel,
 * which produces the next snapshot. State that belongs to one chat is remembered keyed on the
 * conversation id: the voice player, the composer FocusRequester, the selected message and the
 * reply focus counter. Opening the attachment menu records whether the keyboard was up, so closing
 * the menu can refocus the composer and show the keyboard again.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.TimeZone
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.DpOffset
import java.io.File
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import kotlin.collections.firstOrNull
import kotlin.text.isBlank
import kotlin.text.isEmpty
import com.bravilia.aa.nativeapp.R
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager

/**
 * Maps the appearance_accent setting to a header colour. A null id or "blue" uses the brand
 * colour, lightened in dark mode. Three named ids have fixed light and dark values. Any other id
 * is looked up in mobileAccents, and an id not found there also falls back to the brand colour.
 */
private fun messengerHeaderAccent(id: Any?, brand: Color, dark: Boolean): Color = when (id) {
    "indigo" -> Color(if (dark) 0xFF8B84F5 else 0xFF4F46E5)
    "teal" -> Color(if (dark) 0xFF2BC4D4 else 0xFF0E7C86)
    "graphite" -> Color(if (dark) 0xFF9AA6B8 else 0xFF48566A)
    null, "blue" -> if (dark) brand.lightenChannels(0.18f) else brand
    else -> mobileAccents.firstOrNull { it.id == id }?.let { Color(it.color) } ?: brand
}

/**
 * insets are the system bar paddings. In a conversation the bottom inset is left out of the list
 * padding and passed to MessengerComposer, which adds it only while the keyboard is down.
 * onComposerBounds receives the composer row's bounds in root coordinates each time it is laid
 * out.
 */
@Composable
fun MessengerScreen(
    screen: SessionScreen.Messenger,
    insets: PaddingValues,
    model: SessionViewModel,
    onComposerBounds: (Rect) -> Unit,
) {
    val palette = TaskPalette(artDarkTheme())
    // A text_scale setting that is missing or not a Number falls back to 1. Any other value makes
    // icons scale with text through textScale != 1f, and it also scales the unread badge font.
    val textScale = (LocalMobileSettings.current["text_scale"] as? Number)?.toFloat() ?: 1f
    val conversation = screen.conversation
    // A new player is created whenever the conversation id changes. The DisposableEffect below
    // releases the old one, so playback never continues into another chat.
    val voicePlayback = remember(conversation?.id) { ChatVoicePlayback(true) }
    DisposableEffect(voicePlayback) {
        onDispose {
            voicePlayback.release()
        }
    }
    // Keyed on playing, so the effect restarts each time playback starts or stops. While playing,
    // tick runs about every 200 ms, and the loop ends as soon as playing turns false.
    LaunchedEffect(voicePlayback, voicePlayback.playing) {
        while (voicePlayback.playing) {
            voicePlayback.tick()
            delay(200)
        }
    }
    if (conversation != null) {
        ChatVoiceLifecycle(model, voicePlayback)
    }

    // Only the first typing author is named, even when several people are typing.
    val typing = screen.typingAuthors.values.firstOrNull()
    val onlineDirect = conversation?.directContactId?.let { screen.presence[it]?.online == true } ?: false
    // Priority order: typing indicator first, then the online status of the direct contact, then
    // the member count for groups. Every other case has no subtitle. The green subtitle colour set
    // below applies only to the online case.
    val subtitle = when {
        typing != null -> stringResource(R.string.messenger_typing, typing)
        onlineDirect -> stringResource(R.string.messenger_status_online)
        conversation?.type == "group" -> stringResource(R.string.messenger_group_members_subtitle, conversation.members.size)
        else -> null
    }
    val layoutDirection = LocalLayoutDirection.current
    // In the directory the content takes all insets. In a conversation the bottom inset is dropped
    // here because the composer pads for it itself.
    val listPadding = if (conversation == null) {
        insets
    } else {
        PaddingValues(
            start = insets.calculateStartPadding(layoutDirection),
            top = insets.calculateTopPadding(),
            end = insets.calculateEndPadding(layoutDirection),
        )
    }
    // detail is true in the directory, not in a conversation. It enables the search field, the
    // unread badge, the accessibility title and the outer 16 dp padding.
    val detail = conversation == null
    val messengerTitle = stringResource(R.string.messenger)
    var search by rememberSaveable { mutableStateOf("") }
    // Held as a state object rather than only a delegate, so MessengerItemContent can set it from
    // a message row. A non-null value opens the actions sheet below.
    val actionMessageState = remember(conversation?.id) { mutableStateOf<ChatMessage?>(null) }
    var actionMessage by actionMessageState
    val composerFocus = remember(conversation?.id) { FocusRequester() }
    val composerKeyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    // The menu counts as open whenever the restore flag is non-null. Its Boolean value only
    // records whether the keyboard was showing when the menu opened.
    val attachmentMenuOpen = screen.attachmentMenuRestoreIme != null
    val photoActions = conversation?.let { rememberChatPhotoActions(it.id, model) }

    // Local helper that the attachment sheet calls, and the one that calls inside MessengerScreen
    // resolve to. Focus and keyboard come back only when the caller asks for it and the flag in
    // the current snapshot is true.
    fun closeAttachments(restoreFocus: Boolean) {
        val restoreIme = screen.attachmentMenuRestoreIme == true
        model.closeChatAttachmentMenu()
        if (restoreFocus && restoreIme) {
            composerFocus.requestFocus()
            composerKeyboard?.show()
        }
    }

    // A counter rather than a flag: each increment is a new key for the LaunchedEffect below, so
    // every reply request refocuses the composer again. It starts at 0 and 0 is skipped, so the
    // first composition does not take focus.
    val replyFocusState = remember(conversation?.id) { mutableIntStateOf(0) }
    var replyFocusRequest by replyFocusState
    LaunchedEffect(replyFocusRequest) {
        if (replyFocusRequest != 0) {
            composerFocus.requestFocus()
            composerKeyboard?.show()
        }
    }
    // Summed as Long so a large total of unread counts cannot wrap around Int.
    val unreadForBadge = screen.conversations.sumOf { it.unread.toLong() }
    // Back always closes the messenger here. The composer adds its own BackHandler for the emoji
    // picker, and that handler takes precedence while it is enabled because it is registered
    // later.
    BackHandler { model.closeMessenger() }
    // Light theme uses one grey for both views. Dark theme uses black inside a conversation and a
    // dark grey for the directory.
    val background = if (!palette.dark) {
        Color(0xFFF2F2F7)
    } else if (conversation != null) {
        Color.Black
    } else {
        Color(0xFF1C1C1E)
    }
    // imePadding lifts the whole column, composer included, above the keyboard. While the
    // attachment menu is open the column's semantics are cleared, so accessibility services reach
    // only the sheet.
    Column(Modifier.fillMaxSize()
        .background(background)
        .padding(listPadding)
        .imePadding()
        .then(if (attachmentMenuOpen) Modifier.clearAndSetSemantics { } else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        val messengerAccessibility = if (detail) Modifier.semantics { contentDescription = messengerTitle } else Modifier
        // weight(1f) gives this column all the height left above the tab bar or the composer.
        Column(modifier = messengerAccessibility.weight(1f).padding(horizontal = if (detail) 16.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(if (detail) 2.dp else 0.dp)) {
            val headerModifier = if (conversation != null) Modifier.padding(horizontal = 16.dp) else Modifier
            // Primary colour from the organisation branding, with a fixed default when there is
            // none. In a conversation it is the header brand colour; it is also the base passed to
            // messengerHeaderAccent.
            val assetAccent = Color(LocalOrganizationBranding.current?.primary ?: 0xFF4A90D9L)
            val accent = messengerHeaderAccent(
                LocalMobileSettings.current["appearance_accent"],
                assetAccent,
                palette.dark,
            )
            Box(contentAlignment = Alignment.TopStart, modifier = headerModifier) {
                // Title is the conversation's title, or the messenger title in the directory. The
                // header glyph differs for direct chats, for the directory and for every other
                // conversation type.
                NoSalesReportHeader(title = conversation?.title ?: messengerTitle,
                    symbol = when (conversation?.type) {
                        "direct" -> '\uF47E'
                        null -> '\uF8BD'
                        else -> '\uF741'
                    },
                    count = subtitle,
                    offline = screen.home.offline, font = if (conversation != null) storefrontFont else null,
                    subtitleColor = if (typing == null && onlineDirect) Color(0xFF22C55E) else null,
                    subtitleLetterSpacing = if (conversation == null) 0.22.sp else 0.sp,
                    brandColor = assetAccent.takeIf { conversation != null },
                    search = if (detail) {
                        { MessengerSearchField(search, { search = it }, palette) }
                    } else {
                        null
                    },
                    scaleActionIcons = textScale != 1f,
                    extraAction = when {
                        detail && unreadForBadge > 0 -> {
                            {
                                Text(
                                    unreadForBadge.toString(),
                                    color = palette.muted,
                                    fontSize = (13 * textScale).sp,
                                )
                            }
                        }
                        conversation != null -> {
                            {
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                MessengerCallRow(conversation, textScale, accent, model)
                                MessengerHeaderAvatar(conversation, textScale, accent) {
                                    model.openMessengerGroupPanel()
                                }
                                }
                            }
                        }
                        else -> null
                    },
                    back = { model.closeMessenger() },
                    home = { model.closeMessenger(returnHome = true) })
            }
            // Progress and retry rows sit between the header and the content, in both views.
            if (screen.loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            if (screen.failed) {
                // Retry passes the current snapshot so the model can tell which request failed.
                TextButton(onClick = { model.retryMessengerFailure(screen) }) {
                    Text(stringResource(R.string.messenger_retry))
                }
            }
            // The create button is drawn over the bottom end of the directory, only on the
            // Communities tab, and is disabled while offline or loading.
            if (conversation == null) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    MessengerDirectory(screen, palette, model, search, textScale != 1f)

                    if (screen.tab == MessengerTab.Communities) {
                        MessengerCommunityCreateButton(
                            enabled = !screen.home.offline && !screen.loading,
                            open = model::startMessengerCommunity,
                            modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = 14.dp)
                        )
                    }
                }
            } else {
                val listState = rememberLazyListState()
                // Time zone and clock are read on every composition and fed into the remembered
                // history labels below.
                val zone = TimeZone.getDefault()
                val now = System.currentTimeMillis()
                // Keyed on the current second so the relative times refresh on recomposition.
                val historyTimes = remember(screen.messages, zone, now / 1000) {
                    screen.messages.map { messengerHistoryTime(it.sentAt, now, zone) }
                }
                // positioned stays false until the first jump to the newest row. This stops the
                // history loader from firing while a freshly shown list still sits at index 0.
                var positioned by remember(conversation.id) { mutableStateOf(false) }
                // 50 dp in pixels. For example, at density 2.75 it is 137.5, which rounds to 138
                // px.
                val historyThreshold = with(LocalDensity.current) { 50.dp.roundToPx() }
                // Pending sends whose id already appears among the loaded messages are dropped, so
                // a delivered message is not shown twice.
                val messageIds = screen.messages.mapTo(mutableSetOf()) { it.id }
                val pending = screen.pending.filter { it.id !in messageIds }
                // Runs when the chat, its newest message or its newest pending send changes, and
                // jumps to the last row. For example, 30 messages and 2 pending sends scroll to
                // index 31. With no rows at all, positioned stays false.
                LaunchedEffect(conversation.id, screen.messages.lastOrNull()?.id, pending.lastOrNull()?.id) {
                    val count = screen.messages.size + pending.size
                    if (count > 0) {
                        listState.scrollToItem(count - 1)
                        positioned = true
                    }
                }
                // Keyed on loading and failed, so the collector stops once a load starts or fails
                // and starts again when it ends. snapshotFlow emits only on changes, so staying at
                // the top triggers one load for each run of this effect.
                LaunchedEffect(conversation.id, screen.hasOlder, screen.loading, screen.failed, historyThreshold) {
                    if (screen.hasOlder && !screen.loading && !screen.failed) {
                        // Loads older history once the list has been positioned and is scrolled to the top.
                        snapshotFlow {
                            positioned && listState.firstVisibleItemIndex == 0 &&
                                listState.firstVisibleItemScrollOffset <= historyThreshold
                        }.collect { atTop ->
                            if (atTop) {
                                model.loadOlderMessengerMessages()
                            }
                        }
                    }
                }
                // Rows in order: the empty placeholder, the loaded messages, then the pending
                // sends.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                    // The placeholder appears only when both lists are empty and nothing is
                    // loading or failed, and it fills the list viewport.
                    if (screen.messages.isEmpty() && pending.isEmpty() && !screen.loading && !screen.failed) item {
                        Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                            Text(stringResource(R.string.messenger_no_messages), color = palette.muted,
                                fontFamily = storefrontFont, fontSize = 15.sp, letterSpacing = 0.sp)
                        }
                    }
                    // Row builders are created once per composition and called per index. Items
                    // are keyed by message and pending ids, so existing rows keep their state when
                    // older history is prepended.
                    val messageRow = MessengerItemContent(screen.messages, historyTimes, palette, screen, model,
                        conversation, textScale, actionMessageState, replyFocusState, voicePlayback)
                    items(screen.messages.size, key = { screen.messages[it].id }) { index -> messageRow(this, index) }
                    val pendingRow = PendingChatItem(pending, model, screen, palette, voicePlayback, textScale)
                    items(pending.size, key = { pending[it].id }) { index -> pendingRow.Item(this, index) }
                }
            }
        }
        // The tab bar belongs only to the directory, and the composer only to a conversation.
        if (conversation == null) {
            MessengerTabBar(screen.tab, palette.dark, textScale != 1f, model::selectMessengerTab)
        }
        if (conversation != null) {
            MessengerComposer(
                conversation.id,
                screen,
                palette,
                model,
                insets.calculateBottomPadding(),
                textScale != 1f,
                composerFocus,
                Modifier.onGloballyPositioned { onComposerBounds(it.boundsInRoot()) },
            ) {
                // The keyboard height is read before focus is cleared and the keyboard hidden. A
                // bottom inset above 0 means the keyboard was showing, and that Boolean opens the
                // menu.
                val restoreIme = ime.getBottom(density) > 0
                focusManager.clearFocus()
                composerKeyboard?.hide()
                model.setChatAttachmentMenu(restoreIme)
            }
        }
    }
    // The sheet needs photoActions, which exist only in a conversation. Dismissing the sheet may
    // restore the keyboard. Camera and gallery start their action first, then close the menu
    // without refocusing.
    if (attachmentMenuOpen && photoActions != null) {
        MessengerAttachmentSheet(
            palette,
            textScale != 1f,
            { closeAttachments(restoreFocus = true) },
            {
                photoActions.camera()
                closeAttachments(restoreFocus = false)
            },
            {
                photoActions.pick()
                closeAttachments(restoreFocus = false)
            },
        )
    }
    // Editing is offered only for messages the signed-in profile may change, only while online,
    // and only while no other message change is running. Reply sets the target, then bumps the
    // counter that focuses the composer.
    actionMessage?.let { message ->
        MessengerMessageActions(
            message,
            palette,
            message.canChange(screen.home.session.profile.id) && !screen.home.offline && !screen.mutatingMessage,
            { actionMessage = null },
            {
                model.replyToChatMessage(message)
                replyFocusRequest++
            },
            { text -> model.changeChatMessage(message, text) },
        )
    }
    // The group sheet needs both a conversation with group info and an open group panel in the
    // snapshot.
    if (conversation != null && conversation.hasGroupInfo) {
        screen.groupPanel?.let { panel ->
            MessengerGroupSheet(conversation, screen, panel, palette, model)
        }
    }
    // Always composed; it reads the snapshot itself to decide what to show.
    MessengerCommunitySheet(screen, palette, model)
}

// Closes the attachment menu; brings the keyboard back only when asked and when it was open before.
private fun closeAttachments(
    model: SessionViewModel,
    messenger: SessionScreen.Messenger,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    restoreIme: Boolean
) {
    // Clears the menu through setChatAttachmentMenu(null), whereas the local helper in
    // MessengerScreen calls closeChatAttachmentMenu. Both read the restore flag from the snapshot
    // passed in.
    model.setChatAttachmentMenu(null)
    if (messenger.attachmentMenuRestoreIme == true && restoreIme) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }
}

// Bumps the counter when the view model accepted the reply target.
internal fun startReply(model: SessionViewModel, replyCount: MutableIntState, message: ChatMessage) {
    // A rejected target leaves the counter unchanged. Any change to a counter like
    // MessengerScreen's replyFocusState reruns the effect that focuses the composer.
    if (model.replyToChatMessage(message)) {
        replyCount.intValue = replyCount.intValue + 1
    }
}

/**
 * Draws a centred italic line on a rounded backdrop at 60% opacity. The backdrop colour is chosen
 * by theme.
 */
@Composable
internal fun MessengerSystemMessage(
    text: String,
    palette: TaskPalette
) {
    val backdropColor = Color(if (palette.dark) 0xFF2C2C2E else 0xFFE5E5EA)
    val backdropAlpha = 0.6f

    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
    ) {
        Text(
            text,
            modifier = Modifier
                .background(backdropColor.copy(alpha = backdropAlpha), RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 6.dp),
            color = palette.muted,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
            fontFamily = storefrontFont
        )
    }
}

/**
 * One equal-width column per MessengerTab entry, in declaration order. The active tab gets the
 * active icon, the blue colour and a semibold label, and is marked selected for accessibility.
 * Tapping any tab, including the active one, calls choose.
 */
@Composable
private fun MessengerTabBar(
  active: MessengerTab,
  dark: Boolean,
  scaleIcons: Boolean,
  choose: (MessengerTab) -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(if (dark) Color(0xFF1C1C1E) else Color.White),
  ) {
    val border = if (dark) Color(0xFF2C2C2E) else Color(0xFFD1D1D6)
    val inactive = if (dark) Color(0xFF8E8E93) else Color(0xFF636366)
    // A 0.5 dp divider across the top of the bar.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(border))
    Row(
      Modifier
        .fillMaxWidth()
        .padding(top = 6.dp, bottom = 2.dp),
    ) {
      MessengerTab.entries.forEach { item ->
        val isActive = item == active
        val color = if (isActive) Color(0xFF3B82F6) else inactive
        Column(
          modifier = Modifier
            .weight(1f)
            .semantics { selected = isActive }
            .clickable(role = Role.Tab) { choose(item) },
          verticalArrangement = Arrangement.spacedBy(2.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          ReportGlyph(
            symbol = if (isActive) item.activeIcon else item.icon,
            color = color,
            size = 26,
            scaleWithText = scaleIcons,
          )
          Text(
            stringResource(item.label),
            color = color,
            fontSize = 11.sp,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium,
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
            lineHeight = 13.sp,
          )
        }
      }
    }
  }
}

/**
 * Renders a send not yet confirmed, right-aligned in the own-bubble style and at most 75% of the
 * screen width. The footer shows Sending, or Failed with a retry that passes the pending id back.
 */
@Composable
fun MessengerPendingText(
    text: PendingChatText,
    retry: (String) -> Unit,
    session: Session,
    palette: TaskPalette,
    model: SessionViewModel,
    playback: ChatVoicePlayback,
    scaleIcons: Boolean,
) = Column(
    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp),
    horizontalAlignment = Alignment.End,
) {
    Column(
        Modifier
            .widthIn(max = LocalConfiguration.current.screenWidthDp.dp * 0.75f)
            .background(messengerBubbleColor(true, palette.dark), messengerBubbleShape(true))
            .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 0.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The quoted text is capped at two lines with an ellipsis.
        text.quote?.let { Text(it, color = palette.muted, fontFamily = storefrontFont, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        // The voice file is resolved lazily through the model by the draft's voice id, only when
        // the player opens it.
        text.voice?.let { voice -> ChatVoiceMessage(text.id, voice.duration, palette, playback) { model.localChatVoice(session, voice.id) } }
        ChatMessagePhotos(session, text.photoIds) { model.localChatPhoto(session, it) }
        // A pending voice message shows no body text.
        if (text.voice == null && text.content.isNotEmpty()) MessengerBodyText(text.content, color = palette.ink)
        // Formatted as 24-hour HH:mm in the default time zone with a fixed locale, so a send at
        // 09:05 local time shows "09:05". The result is remembered per createdAt.
        val sent = remember(text.createdAt) {
            SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(text.createdAt))
        }
        MessengerBubbleFooter(
            sent,
            edited = false,
            delivery = if (text.failed) ChatDelivery.Failed else ChatDelivery.Sending,
            palette = palette,
            scaleIcon = scaleIcons,
            retry = if (text.failed) {{ retry(text.id) }} else null,
        )
    }
}

// Lists the chats, contacts or communities of the current tab, filtered by the search query,
// or the empty state when there is nothing to show and nothing is loading or failed.
@Composable
private fun MessengerDirectory(
    screen: SessionScreen.Messenger,
    palette: TaskPalette,
    model: SessionViewModel,
    query: String,
    scaleIcons: Boolean,
) {
    // An empty query matches every item, because contains("") is always true. Lowercasing uses the
    // default locale.
    val q = query.lowercase()
    // Channels never appear in the chat list. A chat matches on its inbox name or on its last
    // message's inbox text.
    val conversations = screen.conversations.filter {
        it.type != "channel" && (it.inboxName.lowercase().contains(q) || it.lastMessage?.inboxContent?.lowercase()?.contains(q) == true)
    }
    // Online contacts first, then by name.
    val contacts = screen.contacts
        .filter { it.inboxName.lowercase().contains(q) }
        .sortedWith(compareByDescending<ChatContact> { (screen.presence[it.id]?.online ?: it.online) }.thenBy { it.inboxName.lowercase() })
    // Communities are not filtered by the search query.
    val communities = screen.communities

    // Any tab that is neither Chats nor Contacts is handled as Communities.
    val chats = screen.tab == MessengerTab.Chats
    val people = screen.tab == MessengerTab.Contacts
    // Only the active tab's list is checked. While loading or failed, an empty list is drawn
    // instead, so the progress bar or the retry button is what the user sees.
    if ((if (chats) conversations.isEmpty() else if (people) contacts.isEmpty() else communities.isEmpty()) && !screen.loading && !screen.failed) {
        MessengerDirectoryEmpty(screen.tab, palette, scaleIcons)
        return
    }

    // Chats run edge to edge with no gap between rows. Contacts and communities get 4 dp insets
    // and 10 dp gaps. Communities get 76 dp at the bottom, where the create button is drawn over
    // the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = if (chats) {
            PaddingValues(bottom = 16.dp)
        } else {
            PaddingValues(4.dp, 4.dp, 4.dp, if (people) 16.dp else 76.dp)
        },
        verticalArrangement = Arrangement.spacedBy(if (chats) 0.dp else 10.dp),
    ) {
        // Each branch builds its row renderer once and keys items by id, so rows keep their state
        // across filtering.
        if (chats) {
            val row = ChatItem(conversations, screen, model, palette)
            items(conversations.size, key = { conversations[it].id }) { index -> row(this, index) }
        } else if (people) {
            val row = ContactItem(contacts, screen, model, palette)
            items(contacts.size, key = { contacts[it].id }) { index -> row(this, index) }
        } else {
            val row = CommunityItem(communities, palette, screen, model)
            items(communities.size, key = { communities[it].id }) { index -> row(this, index) }
        }
    }
}

// Empty state for a messenger tab: icon badge, title and an optional hint.
@Composable
private fun MessengerDirectoryEmpty(
    tab: MessengerTab,
    palette: TaskPalette,
    scaleIcons: Boolean,
) {
    // Each tab has its own title. Contacts has no hint line.
    val title = when (tab) {
        MessengerTab.Chats -> R.string.messenger_empty
        MessengerTab.Contacts -> R.string.messenger_contacts_not_found
        MessengerTab.Communities -> R.string.messenger_no_communities
    }
    val hint = when (tab) {
        MessengerTab.Chats -> R.string.messenger_empty_hint
        MessengerTab.Contacts -> null
        MessengerTab.Communities -> R.string.messenger_empty_communities_hint
    }
    // Two theme-dependent greys form a horizontal gradient behind the tab icon.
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
                    symbol = tab.icon,
                    color = if (palette.dark) Color(0xFF8E8E93) else Color(0xFFC7C7CC),
                    size = 44,
                    scaleWithText = scaleIcons,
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
internal fun SessionScreen.Messenger.chatAvatarReference(
    participant: String?,
    fallback: String?,
): String? =
    if (participant != null && participant in avatars) avatars[participant] else fallback

/**
 * Search field in the directory header. The cursor takes the appearance accent, or a fixed default
 * when the id is unknown. The keyboard's Search key only clears focus, because filtering already
 * follows each edit.
 */
@Composable
private fun MessengerSearchField(query: String, edit: (String) -> Unit, palette: TaskPalette) {
    val styleDescription = stringResource(R.string.messenger_search)
    val focusManager = LocalFocusManager.current
    val fieldBg = Color(if (palette.dark) 0xFF313136 else 0xFFE4E4E9)
    val placeholderColor = Color(if (palette.dark) 0x99EBEBF5 else 0x993C3C43)
    val accentColor = LocalMobileSettings.current["appearance_accent"]
      .let { id -> mobileAccents.firstOrNull { it.id == id } }?.color ?: 0xFF007AFF
    // Holds 20 sp converted to dp, so it grows with the font scale: 20 dp at scale 1 and 40 dp at
    // scale 2. It sizes both icons.
    val fontSizePx = with(LocalDensity.current) { 20.sp.toDp() }
    // Below 30 dp, which means a font scale under 1.5, the icon counts as compact. For example, 20
    // dp is compact and 40 dp is not.
    val compactIcon = fontSizePx < 30.dp
    var focused by remember { mutableStateOf(false) }
    // The search icon stays visible while unfocused, or always when the text size is small.
    val shouldAnimate = !focused || compactIcon
    val style = TextStyle(color = palette.ink, fontSize = 15.sp, fontFamily = storefrontFont)

    BasicTextField(
      value = query,
      onValueChange = edit,
      singleLine = true,
      textStyle = style,
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
      cursorBrush = SolidColor(Color(accentColor)),
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 36.dp)
        .background(fieldBg, RoundedCornerShape(9.dp))
        .onFocusChanged { focused = it.isFocused }
        .semantics { contentDescription = styleDescription },
      decorationBox = { inner ->
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The leading search icon is hidden only while focused at large text sizes.
          if (shouldAnimate) {
            Icon(
              imageVector = Icons.Outlined.Search,
              contentDescription = null,
              tint = placeholderColor,
              modifier = Modifier.size(fontSizePx),
            )
          }
          Box(Modifier.weight(1f)) {
            // The placeholder is drawn under the editable text and only while the query is empty.
            if (query.isEmpty()) {
              Text(
                styleDescription,
                style = style.copy(color = placeholderColor),
              )
            }
            inner()
          }
          // The clear icon appears only with a query, and it sets the query to "".
          if (query.isNotEmpty()) {
            Icon(
              imageVector = Icons.Outlined.Close,
              contentDescription = null,
              tint = placeholderColor,
              modifier = Modifier.size(fontSizePx).clickable { edit("") },
            )
          }
        }
      },
    )
}

// Search field: a single-line text field with a placeholder hint and a clear button,
// coloured from the palette.
@Composable
fun MessageSearchField(query: String, edit: (String) -> Unit, palette: TaskPalette, hint: Int = R.string.messenger_search) {
    // hint is a string resource id. It supplies both the placeholder and the accessibility
    // description.
    val hintText = stringResource(hint)
    BasicTextField(
        value = query, onValueChange = edit, singleLine = true,
        textStyle = TextStyle(color = palette.ink, fontSize = 15.sp, fontFamily = storefrontFont),
        cursorBrush = SolidColor(palette.ink),
        modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp)
            .background(if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFE3E3EA), RoundedCornerShape(10.dp))
            .semantics { contentDescription = hintText },
        decorationBox = { inner ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 8.dp)) {
                ReportGlyph('\uF4A5', palette.muted, size = 18)
                Box(Modifier.weight(1f)) {
                    if (query.isEmpty()) Text(hintText, color = palette.muted, fontSize = 15.sp, fontFamily = storefrontFont)
                    inner()
                }
                // The clear button has its own 26 dp touch target, label and button role, and
                // appears only while there is a query.
                if (query.isNotEmpty()) {
                    val clearText = stringResource(R.string.report_clear_search)
                    Box(Modifier.size(26.dp).semantics { contentDescription = clearText }
                        .clickable(role = Role.Button, onClick = { edit("") }), contentAlignment = Alignment.Center) {
                        ReportGlyph('\uF36E', palette.muted, size = 16)
                    }
                }
            }
        },
    )
}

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
	// Own messages are right-aligned with a 6 dp end gap. Others' messages are left-aligned, with
	// the avatar aligned to the bubble's bottom.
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
		// For others' messages the avatar slot and the 6 dp spacer are added whatever showAvatar
		// is; visibility is left to MessengerBubbleAvatar.
		if (!own) {
			MessengerBubbleAvatar(
				author = message.author,
				visible = showAvatar,
				avatar = avatar
			)
			Spacer(Modifier.size(6.dp))
		}
		val shape = messengerBubbleShape(own)
		// Only incoming bubbles get a 0.5 dp outline. The same width is later used as inner
		// padding, so the content sits inside the outline.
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
				val swipeTracker = VelocityTracker()
				var lastMoveTime = 0L
				var startX = 0f
				var currentX = 0f
				// Worked numbers at density 3: the finger must end more than 54 px left of where
				// it started, its last horizontal move must be within 40 ms of release, and the
				// horizontal velocity must be below -600 px/s. lastMoveTime updates only on moves
				// with a horizontal component, so pausing before lifting cancels the reply.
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
				// The long-press handler is keyed on the message value, so it is rebuilt whenever
				// the message changes.
				detectTapGestures(onLongPress = { actions() })
			}
			.semantics {
				// Custom accessibility actions expose message actions and reply without needing
				// the long press or the swipe.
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
		// Modifier order matters here. The shadow is drawn behind the background; the gestures
		// come after the border so they cover the whole bubble; the paddings inset only the
		// content.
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
			// The sender name is shown only for others' messages, when requested, and when the
			// author is known.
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
			// A quote block appears if either the quoted text or its author is present. Missing
			// quoted text is passed as "".
			if (message.quote != null || message.quoteAuthor != null) {
				MessengerBubbleQuote(
					author = message.quoteAuthor,
					quote = message.quote.orEmpty(),
					palette = palette
				)
			}
			// Body text is shown when there is text, or when there are no photos and the type is
			// not "file". For example, an "image" message with no text and no photos still shows
			// the photo label from label.
			val showText = message.text != null ||
				(message.photos.isEmpty() && message.type != "file")
			val voicePath = message.voicePath
			if (voicePath != null) {
				ChatVoiceMessage(
					id = message.id,
					seconds = message.voiceDuration,
					palette = palette,
					playback = playback,
					open = { loadVoice(voicePath) }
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
						scaleWithText = scaleIcons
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
			// A removed message shows only the removed label in italics and no body text, even if
			// it had text.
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
				// A 6 dp gap separates the body from photos or a file row above it.
				val hasPhotos = message.photos.isNotEmpty()
				if (hasPhotos || message.type == "file") {
					Spacer(Modifier.size(6.dp))
				}
				MessengerBodyText(
					label(message),
					palette.ink
				)
			}
			// The time footer is added to every bubble, including removed ones.
			MessengerBubbleTime(
				time = time,
				message = message,
				own = own,
				palette = palette,
				scaleIcon = scaleIcons
			)
		}
	}
}

// Composer bar of the messenger screen: the reply draft, the attachment and voice controls,
// the text field and the emoji picker.
@Composable
private fun MessengerComposer(
    conversationId: String,
    messenger: SessionScreen.Messenger,
    palette: TaskPalette,
    model: SessionViewModel,
    navInset: Dp,
    scale: Boolean,
    composerFocus: FocusRequester,
    gallerySlotModifier: Modifier,
    openAttachments: () -> Unit,
) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Saved across configuration changes and reset for each conversation id.
    var emojiOpen by rememberSaveable(conversationId) { mutableStateOf(false) }
    // Enabled only while the picker is open, so back closes the picker first and the screen's
    // handler gets the next press.
    BackHandler(emojiOpen) {
        emojiOpen = false
    }
    // A removed reply target shows an empty preview. The close callback is remembered per model,
    // so the draft receives the same lambda across recompositions.
    if (messenger.replyTo != null) {
        val reply = messenger.replyTo
        val replyText = if (reply.removed) "" else label(reply)
        MessengerReplyDraft(
            reply.author,
            replyText,
            palette,
            !messenger.savingDraft,
            scale,
            remember(model) { { model.replyToChatMessage(null) } },
        )
    }
    Column(
        Modifier
            .fillMaxWidth()
            .dropShadow(RoundedCornerShape(0.dp), Shadow(
                radius = 10.dp,
                color = Color.Black.copy(alpha = if (palette.dark) 0.20f else 0.06f),
                offset = DpOffset(0.dp, (-3).dp),
            ))
            .background(if (palette.dark) Color(0xFF1C1C1E) else Color.White)
            .padding(horizontal = 12.dp)
    ) {
        // sendError is a string resource id, shown above the drafts.
        messenger.sendError?.let {
            Text(stringResource(it), color = palette.muted, fontFamily = storefrontFont)
        }
        ChatPhotoDrafts(messenger, model, scale)
        messenger.voiceDraft?.let { voice ->
            ChatVoiceDraftChip(voice, !messenger.savingDraft, model::removeChatVoice)
        }
        messenger.voiceRecordingSince?.let { since ->
            ChatRecordingBar(since, palette, model)
        }
        // One progress bar covers both photo preparation and voice work.
        if (messenger.preparingPhotos || messenger.voiceBusy)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        // gallerySlotModifier comes first, so the bounds reported through onComposerBounds are
        // those of this whole row.
        Row(
            gallerySlotModifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Enabled only when no draft is saving, no photos are being prepared and the number of
            // photo drafts is below chatPhotoLimit. At the limit the button is disabled.
            if (model.canAttachChatPhotos) {
                ChatPhotoButton(
                    !messenger.savingDraft && !messenger.preparingPhotos && messenger.photoDrafts.size < chatPhotoLimit,
                    palette,
                    scale,
                    openAttachments,
                )
            }
            val emojiActive = emojiOpen
            // While the picker is open the button is labelled and drawn as the keyboard switch.
            val emojiLabel = stringResource(if (emojiActive) R.string.messenger_keyboard else R.string.messenger_emoji)
            Box(
                Modifier
                    .size(36.dp)
                    .background(
                        if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7),
                        RoundedCornerShape(10.dp),
                    )
                    .semantics(mergeDescendants = false) { contentDescription = emojiLabel }
                    .clickable(enabled = !messenger.savingDraft, role = Role.Button) {
                        // Switches between the emoji picker and the soft keyboard.
                        if (emojiOpen) {
                            emojiOpen = false
                            composerFocus.requestFocus()
                            keyboard?.show()
                        } else {
                            keyboard?.hide()
                            focus.clearFocus()
                            emojiOpen = true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph(
                    if (emojiActive) '\uf6d1' else '\uf7e3',
                    if (emojiActive) Color(0xFF3B82F6) else
                        if (palette.dark) Color(0xFFAEAEB2) else Color(0xFF8E8E93),
                    20,
                    scaleWithText = scale,
                )
            }
            val composerLabel = stringResource(R.string.messenger_text)
            val accentId = LocalMobileSettings.current["appearance_accent"]
            val accent = mobileAccents.firstOrNull { it.id == accentId }
            // Gaining focus closes the emoji picker, so tapping the field while the picker is open
            // switches back to the keyboard. Text grows to at most four lines.
            BasicTextField(
                value = messenger.composer,
                onValueChange = model::setChatComposer,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(composerFocus)
                    .onFocusChanged { if (it.isFocused) emojiOpen = false }
                    .background(
                        if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7),
                        RoundedCornerShape(20.dp),
                    )
                    .semantics(mergeDescendants = false) { contentDescription = composerLabel },
                enabled = !messenger.savingDraft,
                textStyle = TextStyle(palette.ink, fontSize = 15.sp, fontFamily = storefrontFont),
                maxLines = 4,
                cursorBrush = SolidColor(Color(accent?.color ?: 0xFF007AFF)),
                decorationBox = { inner ->
                    Box(
                        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The placeholder uses isEmpty, so whitespace-only text hides it.
                        if (messenger.composer.text.isEmpty()) {
                            BasicText(
                                stringResource(R.string.messenger_text_placeholder),
                                style = TextStyle(
                                    if (palette.dark) Color(0x4CEBEBF5) else Color(0x4C3C3C43),
                                    fontSize = 15.sp,
                                    fontFamily = storefrontFont,
                                ),
                            )
                        }
                        inner()
                    }
                },
            )
            // Uses isBlank, so text of only spaces with no photo or voice draft counts as empty
            // and shows no send button.
            val emptyComposer = messenger.composer.text.isBlank() &&
                messenger.photoDrafts.isEmpty() && messenger.voiceDraft == null
            // Send appears only when there is content and no saving, photo preparation, voice work
            // or recording is in progress.
            if (!(emptyComposer || messenger.savingDraft || messenger.preparingPhotos ||
                messenger.voiceBusy || messenger.voiceRecordingSince != null)) {
                val sendLabel = stringResource(R.string.messenger_send)
                val sendColor = Color(0xFF22C55E)
                val sendShape = RoundedCornerShape(10.dp)
                Box(
                    Modifier
                        .size(36.dp)
                        .dropShadow(sendShape, Shadow(
                            radius = 8.dp,
                            color = sendColor.copy(alpha = 0.30f),
                            offset = DpOffset(0.dp, 3.dp),
                        ))
                        .clip(sendShape)
                        .background(Brush.horizontalGradient(listOf(sendColor, Color(0xFF16A34A))))
                        .semantics(mergeDescendants = false) { contentDescription = sendLabel }
                        .clickable(role = Role.Button, onClick = model::sendChatMessage),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf366', Color.White, 20, scaleWithText = scale)
                }
            } else if (model.canAttachChatPhotos &&
                messenger.voiceRecordingSince == null &&
                !messenger.voiceBusy &&
                !messenger.savingDraft &&
                messenger.voiceDraft == null) {
                // Otherwise the record button appears, gated by the same canAttachChatPhotos
                // check, when no recording, voice work, saving or voice draft exists. It is
                // disabled while photos are being prepared.
                ChatVoiceRecordButton(model, !messenger.preparingPhotos, scale)
            } else {
                // In every other case a 36 dp spacer keeps the row's layout the same width.
                Spacer(Modifier.size(36.dp))
            }
        }
    }
    // The keyboard counts as raised when its inset exceeds the navigation inset. For example, with
    // a 24 dp inset at density 3 (72 px), an IME bottom of 0 adds a 24 dp spacer, while 900 px
    // adds none because imePadding already lifts the screen.
    val keyboardRaised = with(LocalDensity.current) {
        WindowInsets.ime.getBottom(this) > navInset.roundToPx()
    }
    if (!keyboardRaised) {
        Spacer(Modifier.height(navInset))
    }
    // The picker sits below the composer. Each picked emoji is inserted into the current composer
    // value, and picks are ignored while a draft is saving.
    if (emojiOpen) {
        MessengerEmojiPicker(
            palette.dark,
            { code ->
                if (!messenger.savingDraft) {
                    model.setChatComposer(insertMessengerEmoji(messenger.composer, code))
                }
            },
        )
    }
}

/**
 * Conversation type compared in inboxPreview to decide whether the author prefix is left out.
 */
private const val TYPE_DIRECT = "direct"

/**
 * Message type whose preview is built from a call-history link.
 */
private const val MESSAGE_KIND_SYSTEM = "system"

/**
 * Reads the flag that toggleComposerFocus flips.
 */
private fun isComposerFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setComposerFocused(state: MutableState<Boolean>, focused: Boolean) {
    state.value = focused
}

// Flips the flag: either moves focus into the field and shows the keyboard,
// or clears focus and hides the keyboard.
private fun toggleComposerFocus(
    requester: FocusRequester,
    controller: SoftwareKeyboardController?,
    manager: FocusManager,
    state: MutableState<Boolean>,
) {
    // A true flag means focus was last cleared and the keyboard hidden. Starting from false, a
    // call clears focus, hides the keyboard and sets true; the next call sets false, requests
    // focus and shows the keyboard.
    if (isComposerFocused(state)) {
        setComposerFocused(state, false)
        requester.requestFocus()
        controller?.show()
    } else {
        manager.clearFocus()
        controller?.hide()
        setComposerFocused(state, true)
    }
}

@Composable
private fun MessengerBodyText(content: String, color: Color) {
    // Emoji-only content is rendered at 48 sp with a 1.2 line-height factor; other text at 15 sp
    // with 1.35. The check is remembered per content string.
    val emojiOnly = remember(content) { messengerEmojiOnly(content) }
    val fontSize = if (emojiOnly) 48.sp else 15.sp
    val lineHeight = messengerHistoryLineHeight(
        fontSize,
        if (emojiOnly) 1.2f else 1.35f,
    )
    BasicText(
        text = content,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontFamily = storefrontFont,
            lineHeight = lineHeight,
            lineHeightStyle = messengerHistoryLineStyle,
        ),
    )
}

/**
 * Checks in order: no last message, removed, then the type. System messages show a call preview
 * when they carry a call link, titled or not. Plain text in non-direct chats is prefixed with the
 * author's first word, so author "Sales Team" and text "hi" give "Sales: hi"; a null author gives
 * ": hi".
 */
@Composable
internal fun inboxPreview(conversation: ChatConversation): String {
    val last = conversation.lastMessage ?: return stringResource(R.string.messenger_inbox_empty)
    if (last.removed) return stringResource(R.string.messenger_removed)
    return when (last.type) {
        MESSAGE_KIND_SYSTEM -> {
            val call = last.callHistoryLink()
            when {
                call == null -> stringResource(R.string.messenger_system_preview)
                call.title == null -> stringResource(R.string.messenger_call_started_preview)
                else -> stringResource(R.string.messenger_call_preview, call.title)
            }
        }
        "image" -> stringResource(R.string.messenger_photo_preview)
        "voice" -> stringResource(R.string.messenger_voice_preview)
        "file" -> stringResource(R.string.messenger_file_preview)
        else -> {
            val text = last.text.orEmpty()
            if (conversation.type == TYPE_DIRECT) text
            else "${last.author.orEmpty().substringBefore(' ')}: $text"
        }
    }
}

@Composable
private fun label(message: ChatMessage): String = when {
    message.removed -> stringResource(R.string.messenger_removed)
    message.text != null -> message.text
    message.type == "image" -> stringResource(R.string.messenger_photo)
    message.type == "voice" -> stringResource(R.string.messenger_voice)
    message.type == "file" -> stringResource(R.string.messenger_file)
    else -> ""
}

/**
 * Plain setter for a search text state.
 */
private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Plain setter for the selected-message state.
 */
private fun setSelectedMessage(state: MutableState<ChatMessage?>, value: ChatMessage?) {
    state.value = value
}

/**
 * Plain setter for a tab index state.
 */
private fun setSelectedTabIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Returns the stored callback or null without invoking it.
 */
private fun messageAction(state: State<(() -> Unit)?>): (() -> Unit)? = state.value

/**
 * alpha is compared with 1f to decide whether the call icon scales with text; MessengerScreen
 * passes its text scale here. The dial callback is remembered per model and conversation. The
 * group info button appears only for conversations with group info.
 */
@Composable
internal fun MessengerCallRow(
    conversation: ChatConversation,
    alpha: Float,
    tint: Color,
    model: SessionViewModel
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        MessengerCallEntry(
            conversation.title,
            true,
            tint,
            44,
            LocalArtLegend.current,
            alpha != 1f,
            remember(model, conversation) { { model.dialMessenger(conversation) } }
        )
        if (conversation.hasGroupInfo) {
            MessengerGroupInfoButton(
                tint,
                remember(model) { model::openMessengerGroupPanel }
            )
        }
    }
}
