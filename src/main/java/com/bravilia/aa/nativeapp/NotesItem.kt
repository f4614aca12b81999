/*
 * Renders one row of a lazy notes list by looking up the note at index and showing it as a card.
 * The first callback opens that note in the model, and the second stores its id in the shared
 * menuState.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Date

@Composable
internal fun LazyItemScope.NotesItem(
    index: Int,
    items: List<AccountNote>,
    actor: String,
    palette: TaskPalette,
    now: Date,
    model: SessionViewModel,
    menuState: MutableState<String?>
) {
    val note = items[index]
    NoteCard(
        note,
        actor,
        palette,
        now,
        { model.openNote(note.id) },
        { menuState.value = note.id }
    )
}
