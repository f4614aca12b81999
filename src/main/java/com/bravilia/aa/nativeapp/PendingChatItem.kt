/*
 * Renders one pending (not yet sent) chat text inside a lazy list. It draws the entry at the given
 * index with MessengerPendingText, which gets a retry callback, the screen's session, the palette,
 * the model, the voice playback and a scaling flag.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PendingChatItem(
    private val items: List<PendingChatText>,
    private val model: SessionViewModel,
    private val screen: SessionScreen.Messenger,
    private val palette: TaskPalette,
    private val voicePlayback: ChatVoicePlayback,
    private val appScale: Float
) {
    @Composable
    fun Item(scope: LazyItemScope, index: Int) {
            // index must be within items, or this throws.
            val item = items[index]
            // Keyed on model, so the same retry callback is reused across recompositions and
            // rebuilt only when the model changes.
            val retry = remember(model) { RetryChatTextAction(model) }
            MessengerPendingText(
                item,
                retry,
                screen.home.session,
                palette,
                model,
                voicePlayback,
                appScale != 1f
            )
    }
}
