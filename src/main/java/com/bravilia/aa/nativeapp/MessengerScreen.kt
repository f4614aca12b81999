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

private fun messengerHeaderAccent(id: Any?, brand: Color, dark: Boolean): Color = when (id) {
    "indigo" -> Color(if (dark) 0xFF8B84F5 else 0xFF4F46E5)
    "teal" -> Color(if (dark) 0xFF2BC4D4 else 0xFF0E7C86)
    "graphite" -> Color(if (dark) 0xFF9AA6B8 else 0xFF48566A)
    // A missing accent or "blue" keeps the brand colour, lightened by 0.18 in dark mode.
    null, "blue" -> if (dark) brand.lightenChannels(0.18f) else brand
    else -> mobileAccents.firstOrNull { it.id == id }?.let { Color(it.color) } ?: brand
}

@Composable
fun MessengerScreen(
    screen: SessionScreen.Messenger,
    insets: PaddingValues,
    model: SessionViewModel,
    onComposerBounds: (Rect) -> Unit,
) {
    val palette = TaskPalette(artDarkTheme())
    // A missing or non-numeric setting falls back to 1f. Elsewhere, textScale != 1f is passed as
    // the scaled flag.
    val textScale = (LocalMobileSettings.current["text_scale"] as? Number)?.toFloat() ?: 1f
    val conversation = screen.conversation
    // One player per conversation. The DisposableEffect releases it when the conversation changes
    // or the screen leaves.
    val voicePlayback = remember(conversation?.id) { ChatVoicePlayback(true) }
    DisposableEffect(voicePlayback) {
        onDispose {
            voicePlayback.release()
        }
    }
    // Ticks every 200 ms while playing. The effect restarts when playing turns true again.
    LaunchedEffect(voicePlayback, voicePlayback.playing) {
        while (voicePlayback.playing) {
            voicePlayback.tick()
            delay(200)
        }
    }
    if (conversation != null) {
        ChatVoiceLifecycle(model, voicePlayback)
    }

    // Only one typing author is shown, even when several are typing.
    val typing = screen.typingAuthors.values.firstOrNull()
    // Only direct conversations show online status. A contact with no presence entry counts as
    // offline.
    val onlineDirect = conversation?.directContactId?.let { screen.presence[it]?.online == true } ?: false
    // Typing takes priority over online status, which takes priority over the group member count.
    val subtitle = when {
        typing != null -> stringResource(R.string.messenger_typing, typing)
        onlineDirect -> stringResource(R.string.messenger_status_online)
        conversation?.type == "group" -> stringResource(R.string.messenger_group_members_subtitle, conversation.members.size)
        else -> null
    }
    val layoutDirection = LocalLayoutDirection.current
    // In a conversation the bottom inset is left out here because the composer applies it itself.
    val listPadding = if (conversation == null) {
        insets
    } else {
        PaddingValues(
            start = insets.calculateStartPadding(layoutDirection),
            top = insets.calculateTopPadding(),
            end = insets.calculateEndPadding(layoutDirection),
        )
    }
    val detail = conversation == null
    val messengerTitle = stringResource(R.string.messenger)
    var search by rememberSaveable { mutableStateOf("") }
    var actionMessage by remember(conversation?.id) { mutableStateOf<ChatMessage?>(null) }
    val composerFocus = remember(conversation?.id) { FocusRequester() }
    val composerKeyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    // attachmentMenuRestoreIme does two jobs: null means the menu is closed, and otherwise it
    // records whether the keyboard was showing when the menu opened.
    val attachmentMenuOpen = screen.attachmentMenuRestoreIme != null
    val photoActions = conversation?.let { rememberChatPhotoActions(it.id, model) }

    fun closeAttachments(restoreFocus: Boolean) {
        // Uses the flag recorded when the menu opened, so the keyboard only comes back if it was
        // up before.
        val restoreIme = screen.attachmentMenuRestoreIme == true
        model.closeChatAttachmentMenu()
        if (restoreFocus && restoreIme) {
            composerFocus.requestFocus()
            composerKeyboard?.show()
        }
    }

    // A counter instead of a flag, so repeated reply requests each restart the effect. It resets
    // to 0 per conversation, and 0 means no focus on entry.
    var replyFocusRequest by remember(conversation?.id) { mutableIntStateOf(0) }
    LaunchedEffect(replyFocusRequest) {
        if (replyFocusRequest != 0) {
            composerFocus.requestFocus()
            composerKeyboard?.show()
        }
    }
    // Summed as Long so large unread counts cannot overflow Int.
    val unreadForBadge = screen.conversations.sumOf { it.unread.toLong() }
    BackHandler { model.closeMessenger() }
    val background = if (!palette.dark) {
        Color(0xFFF2F2F7)
    } else if (conversation != null) {
        Color.Black
    } else {
        Color(0xFF1C1C1E)
    }
    Column(Modifier.fillMaxSize()
        .background(background)
        .padding(listPadding)
        .imePadding()
        .then(if (attachmentMenuOpen) Modifier.clearAndSetSemantics { } else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        val messengerAccessibility = if (detail) Modifier.semantics { contentDescription = messengerTitle } else Modifier
        Column(modifier = messengerAccessibility.weight(1f).padding(horizontal = if (detail) 16.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(if (detail) 2.dp else 0.dp)) {
            val headerModifier = if (conversation != null) Modifier.padding(horizontal = 16.dp) else Modifier
            val assetAccent = Color(LocalOrganizationBranding.current?.primary ?: 0xFF4A90D9L)
            val accent = messengerHeaderAccent(
                LocalMobileSettings.current["appearance_accent"],
                assetAccent,
                palette.dark,
            )
            Box(contentAlignment = Alignment.TopStart, modifier = headerModifier) {
                NoSalesReportHeader(title = conversation?.title ?: messengerTitle,
                    icon = when (conversation?.type) {
                        "direct" -> '\uF47E'
                        null -> '\uF8BD'
                        else -> '\uF741'
                    },
                    subtitle = subtitle,
                    offline = screen.home.offline, font = if (conversation != null) storefrontFont else null,
                    subtitleColor = if (typing == null && onlineDirect) Color(0xFF22C55E) else null,
                    titleLetterSpacing = if (conversation == null) 0.22.sp else 0.sp,
                    accent = assetAccent.takeIf { conversation != null },
                    search = if (detail) {
                        { MessengerSearchField(search, { search = it }, palette) }
                    } else {
                        null
                    },
                    textScaled = textScale != 1f,
                    trailing = when {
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
                                MessengerHeaderAvatar(conversation, textScale, accent) {
                                    model.openMessengerGroupPanel()
                                }
                            }
                        }
                        else -> null
                    },
                    onBack = { model.closeMessenger() },
                    onClose = { model.closeMessenger(returnHome = true) })
            }
            if (screen.loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            if (screen.failed) {
                TextButton(onClick = { model.retryMessengerFailure(screen) }) {
                    Text(stringResource(R.string.messenger_retry))
                }
            }
            if (conversation == null) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    MessengerDirectory(screen, palette, model, search, textScale != 1f)

                    if (screen.tab == MessengerTab.Communities) {
                        MessengerCommunityCreateButton(
                            enabled = !screen.home.offline && !screen.loading,
                            onClick = model::startMessengerCommunity,
                            modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = 14.dp)
                        )
                    }
                }
            } else {
                val listState = rememberLazyListState()
                val zone = TimeZone.getDefault()
                val now = System.currentTimeMillis()
                // Keyed on the current second so the relative times refresh on recomposition.
                val historyTimes = remember(screen.messages, zone, now / 1000) {
                    screen.messages.map { messengerHistoryTime(it.sentAt, now, zone) }
                }
                var positioned by remember(conversation.id) { mutableStateOf(false) }
                val historyThreshold = LocalDensity.current.roundToPx(50.dp)
                val messageIds = screen.messages.mapTo(mutableSetOf()) { it.id }
                // Pending items whose id already appears among the messages are dropped, so the
                // list never holds two rows with the same key.
                val pending = screen.pending.filter { it.id !in messageIds }
                // Jumps to the newest row when the conversation changes or a new last message or
                // pending item arrives. Prepending older history keeps the last id unchanged, so
                // it causes no jump.
                LaunchedEffect(conversation.id, screen.messages.lastOrNull()?.id, pending.lastOrNull()?.id) {
                    val count = screen.messages.size + pending.size
                    if (count > 0) {
                        listState.scrollToItem(count - 1)
                        // Set only once there are rows, so history loading waits until the list
                        // has been scrolled to the bottom.
                        positioned = true
                    }
                }
                // Restarts whenever loading, failure or hasOlder change, so no load is requested
                // while one is running, after a failure, or once history is exhausted.
                LaunchedEffect(conversation.id, screen.hasOlder, screen.loading, screen.failed, historyThreshold) {
                    if (screen.hasOlder && !screen.loading && !screen.failed) {
                        // Loads older history once the list has been positioned and is scrolled to the top.
                        snapshotFlow {
                            // Without the positioned check, the initial index 0 before the first
                            // scroll would trigger a load at once.
                            positioned && listState.firstVisibleItemIndex == 0 &&
                                listState.firstVisibleItemScrollOffset <= historyThreshold
                        }.collect { atTop ->
                            if (atTop) {
                                model.loadOlderMessengerMessages()
                            }
                        }
                    }
                }
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                    // The empty placeholder is suppressed while loading or after a failure, so it
                    // does not flash before history arrives.
                    if (screen.messages.isEmpty() && pending.isEmpty() && !screen.loading && !screen.failed) item {
                        Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                            Text(stringResource(R.string.messenger_no_messages), color = palette.muted,
                                fontFamily = storefrontFont, fontSize = 15.sp, letterSpacing = 0.sp)
                        }
                    }
                    // historyTimes is built from the same messages list, so index lines up with
                    // message.
                    itemsIndexed(screen.messages, key = { _, message -> message.id }) { index, message ->
                        ChatMessageRow(
                            message = message,
                            time = historyTimes[index],
                            palette = palette,
                            screen = screen,
                            model = model,
                            conversation = conversation,
                            textScale = textScale,
                            onLongPress = { actionMessage = message },
                            onReply = { replyFocusRequest++ },
                            voicePlayback = voicePlayback,
                        )
                    }
                    items(pending, key = { it.id }) { item ->
                        PendingRow(item, model, screen, palette, voicePlayback, textScale)
                    }
                }
            }
        }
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
                // Read the keyboard inset before clearing focus and hiding the keyboard, because
                // afterwards it reads zero and the menu could never restore the keyboard.
                val restoreIme = ime.getBottom(density) > 0
                focusManager.clearFocus()
                composerKeyboard?.hide()
                model.setChatAttachmentMenu(restoreIme)
            }
        }
    }
    // photoActions exists only inside a conversation, so the sheet never opens from the directory.
    if (attachmentMenuOpen && photoActions != null) {
        MessengerAttachmentSheet(
            palette,
            textScale != 1f,
            { closeAttachments(restoreFocus = true) },
            {
                photoActions.takePhoto()
                // Closed without restoring focus so the keyboard does not pop up over the camera
                // or picker.
                closeAttachments(restoreFocus = false)
            },
            {
                photoActions.pickPhotos()
                closeAttachments(restoreFocus = false)
            },
        )
    }
    actionMessage?.let { message ->
        MessengerMessageActions(
            message,
            palette,
            message.canChange(screen.home.session.profile.id) && !screen.home.offline && !screen.mutatingMessage,
            { actionMessage = null },
            {
                model.startChatReply(message)
                replyFocusRequest++
            },
            { text -> model.changeChatMessage(message, text) },
        )
    }
    // The group sheet needs both group info on the conversation and an open panel.
    if (conversation != null && conversation.hasGroupInfo) {
        screen.groupPanel?.let { panel ->
            MessengerGroupSheet(conversation, screen, panel, palette, model)
        }
    }
    MessengerCommunitySheet(screen, palette, model)
}
