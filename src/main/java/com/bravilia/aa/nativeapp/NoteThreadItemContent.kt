/*
 * Builds one row of a lazy note-thread list. Invoke takes the row index, looks up that comment and
 * wraps its body in a CommentCard. The same open-product action, or null, goes to both the card
 * and its inner content.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/** Renders one comment of the note thread list; the product action is only offered when search is allowed. */
class NoteThreadItemContent(
    private val items: List<NoteComment>,
    private val canSearch: Boolean,
    private val model: SessionViewModel,
    private val thread: NoteThread,
    private val actor: String,
    private val palette: TaskPalette,
    private val playback: ChatVoicePlayback,
    private val scope: CoroutineScope,
    private val photoOptions: MutableState<ChatPhotoOptions?>,
) {
    @Composable
    operator fun invoke(scopeInItem: LazyItemScope, index: Int) {
        val comment = items[index]
        // The action is remembered per model, thread and comment, so recomposition reuses one
        // instance. A comment with no productId gets null, just as when search is off.
        val openProduct = if (!canSearch || comment.productId == null) null
        else remember(model, thread, comment) { OpenProductAction(model, thread, comment) }
        CommentCard(comment, actor, palette, openProduct) {
            CommentCardContent(comment, palette, playback, model, thread, scope, openProduct, photoOptions)
        }
    }
}
