/*
 * Renders one comment's attachments by passing NoteThreadAttachments a set of remembered callback
 * objects, each bound to the model, thread and comment.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
private fun NoteCommentAttachmentsContent(
    comment: NoteComment,
    palette: TaskPalette,
    playback: ChatVoicePlayback,
    model: SessionViewModel,
    thread: NoteThread,
    scope: CoroutineScope,
    openProduct: (() -> Unit)?,
    photoOptions: MutableState<NotePhotoSelection?>,
) {
        // The key joins a fixed prefix with the comment id, so comment 42 gets "comment:42".
        NoteThreadAttachments(
            key = "comment:${comment.id}",
            media = comment.media,
            palette = palette,
            playback = playback,
            openMedia = remember(model, thread, comment) { CommentMediaOpener(model, thread, comment) },
            openPhoto = remember(scope, model, thread, comment, openProduct) {
                CommentPhotoHandler(
                    comment = comment,
                    openProduct = openProduct,
                    scope = scope,
                    model = model,
                    thread = thread,
                )
            },
            sharePhoto = remember(photoOptions, comment) { CommentPhotoSelectionSetter(comment, photoOptions) },
            openOffer = if (openProduct == null) null else remember(model, thread, comment) {
                NoteProductChoiceOpener(model, thread, comment)
            },
            gap = 8.dp,
        )
}
