/*
 * Draws one row of the messenger's lazy list by index. It adds a day divider when the day changes,
 * then shows either a system row (a call-history card or plain text) or a message bubble. items
 * and historyTimes are read at the same index, so they must stay aligned.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * All constructor values are shared by every row.
 */
internal class MessengerItemContent(
    private val items: List<ChatMessage>,
    private val historyTimes: List<MessengerHistoryTime>,
    private val palette: TaskPalette,
    private val screen: SessionScreen.Messenger,
    private val model: SessionViewModel,
    private val current: ChatConversation,
    private val appScale: Float,
    private val actionMessage: MutableState<ChatMessage?>,
    private val replyFocusRequest: MutableIntState,
    private val voicePlayback: com.bravilia.aa.nativeapp.ChatVoicePlayback) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val message = items[index]
        val historyTime = historyTimes[index]
        // At index 0, getOrNull(-1) is null, so the first row gets a divider unless its own dayKey
        // is null.
        if (historyTime.dayKey != historyTimes.getOrNull(index - 1)?.dayKey) {
            MessengerDayDivider(historyTime.divider, palette)
        }
        if (message.type == "system") {
            // A call link takes priority over text. A system message with neither draws nothing.
            message.callHistoryLink()?.let { link ->
                MessengerCallHistoryCard(
                    link,
                    !screen.home.offline,
                    remember(model, message) { JoinMessengerCallFromHistoryAction(model, message) }
                )
            } ?: message.text?.let { MessengerSystemMessage(it, palette) }
        } else {
            val ownSession = screen.home.session
            val mine = message.senderId == ownSession.profile.id
            // Grouping compares against screen.messages at index + 1, not items. With no entry
            // there, a message with a non-null sender shows its avatar.
            val previous = screen.messages.getOrNull(index + 1)
            val samePrevious = message.senderId == previous?.senderId
            MessengerMessage(
                message = message,
                own = mine,
                palette = palette,
                showAvatar = !samePrevious,
                avatar = if (!mine && !samePrevious) {
                        // An avatar is resolved only for another participant's message that starts
                        // a run.
                        val avatarAssetPath = message.senderId?.let { current.participantAvatars[it] }
                        val avatar = screen.chatAvatarReference(
                            message.senderId,
                            avatarAssetPath
                        )
                        rememberChatAvatar(screen.home,
                            message.senderId,
                            avatar,
                            model
                        )
                } else {
                    null
                },
                showSender = current.type != "direct",
                scaleIcons = appScale != 1f,
                time = historyTime.clock,
                session = screen.home.session,
                offline = screen.home.offline,
                actions = remember(actionMessage, message) { { actionMessage.value = message } },
                reply = remember(model, replyFocusRequest, message) {
                    // Reply receives replyFocusRequest so the reply input can be asked to take
                    // focus.
                    StartReplyAction(message, model, replyFocusRequest)
                },
                loadPhoto = remember(model, screen) { LoadChatPhotoAction(model, screen) },
                loadVoice = remember(model, screen) { LoadChatVoiceAction(model, screen) },
                playback = voicePlayback
            )
        }
    }
}
