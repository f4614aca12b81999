/*
 * Reloads the comments of the open note thread and writes them back only if the same notes screen
 * and thread are still shown. A failed load keeps the old comments and marks the thread failed.
 * After a successful load, comments are marked read up to the last one, and that note's unread
 * count on the page is then cleared.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.applyNoteThreadRefresh(
    notes: AccountNotes,
    thread: NoteThread,
    currentThread: SessionScreen.Notes,
) {
    val loadedComments = notes.comments(thread.note)
    val latest = mutableScreen.value as? SessionScreen.Notes ?: return
    // The comments call suspends, so results for another screen or thread are dropped.
    if (latest.id != currentThread.id) return
    val latestThread = latest.thread ?: return
    if (latestThread.id != thread.id) return
    mutableScreen.value = latest.copy(
        thread = latestThread.copy(
            comments = loadedComments ?: latestThread.comments,
            loading = false,
            failed = loadedComments == null,
        ),
    )
    if (loadedComments == null) return
    // The last comment id is null when the thread has no comments.
    if (
        notes.markCommentsRead(
            thread.note,
            loadedComments.lastOrNull()?.id,
        )
    ) {
        val unread = mutableScreen.value as? SessionScreen.Notes ?: return
        if (unread.id != currentThread.id) return
        val page = unread.page
        val unreadThread = unread.thread
        // If the thread changed or there is no page, the screen is left as it is.
        mutableScreen.value = if (unreadThread?.id != thread.id || page == null) {
            unread
        } else {
            unread.copy(
                page = page.copy(
                    items = page.items.map { note ->
                        if (note.id == thread.note) note.copy(unreadComments = 0) else note
                    },
                ),
            )
        }
    }
}
