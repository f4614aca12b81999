package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import java.util.Locale

/**
 * This uses the same messenger_retry resource as the note thread's retry label.
 */
internal val NotesScreenRetryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.messenger_retry))
}

/**
 * The notes list (Сообщения): the filters, the unread count, the notes page by page, and the open
 * note's thread in place of the list. A long press's menu pins, unpins or deletes a note.
 */
@Composable
internal fun NotesScreen(view: SessionScreen.Notes, model: SessionViewModel) {
    val palette = TaskPalette(artDarkTheme())
    val actor = view.home.session.profile.id
    val page = view.page
    val now = remember(page) { Date() }
    val menu = remember { mutableStateOf<String?>(null) }
    var analytics by remember { mutableStateOf(view.analytics) }
    val refresh = remember(model) { RefreshNotesAction(model) }
    LaunchedEffect(view.home.session) { if (page == null && !view.loading) refresh() }
    val note = page?.items?.firstOrNull { it.id == view.id }
    val thread = view.thread
    if (thread != null && note != null) {
        NoteThreadScreen(note, thread, actor, palette, model)
        return
    }
    BackHandler { if (analytics) analytics = false else model.closeNotes() }
    Column(Modifier.fillMaxSize().background(palette.page).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().background(palette.card).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { if (analytics) analytics = false else model.closeNotes() }) { Text(stringResource(R.string.back)) }
            Text(
                stringResource(if (analytics) R.string.analytics else R.string.photo_send_notes),
                Modifier.weight(1f),
                color = palette.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            if (page != null && page.unread > 0) {
                Box(Modifier.background(Color(0xFFEF4444), CircleShape).padding(horizontal = 8.dp, vertical = 2.dp)) {
                    Text(stringResource(R.string.notes_unread_count, page.unread), color = Color.White, fontSize = 12.sp)
                }
            }
            TextButton(onClick = { analytics = !analytics }) { Text(stringResource(R.string.analytics)) }
            TextButton(onClick = remember(model) { OpenBlankNoteAction(model) }) { Text("+") }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NotesFilter.entries.forEach { filter ->
                FilterChip(selected = view.filter == filter, onClick = { model.filterNotes(filter) }, label = { Text(stringResource(filter.title)) })
            }
        }
        view.message?.let { Text(stringResource(it), Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Color(0xFFDC2626), fontSize = 13.sp) }
        when {
            page == null && view.loading -> NotesLoadingCards(palette)
            page == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Button(onClick = refresh, content = NotesScreenRetryText)
            }
            analytics -> NotesAnalyticsScreen(page.items, now, palette)
            else -> {
                val items = page.items.filter { it.matches("", view.filter, actor, now) }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (items.isEmpty()) item { Text(stringResource(R.string.notes_empty), color = palette.muted) }
                    items(items.size, key = { items[it].id }) { index ->
                        NotesItem(index, items, actor, palette, now, model, menu)
                    }
                    if (page.hasMore) item {
                        LaunchedEffect(page.index) { loadNextPageIfIdle(view, model) }
                        Text(stringResource(R.string.notes_loading), color = palette.muted)
                    }
                }
            }
        }
    }
    val chosen = menu.value?.let { id -> page?.items?.firstOrNull { it.id == id } }
    if (chosen != null) {
        AlertDialog(
            onDismissRequest = { menu.value = null },
            title = { Text(chosen.text ?: chosen.product ?: chosen.authorName, maxLines = 2, overflow = TextOverflow.Ellipsis) },
            confirmButton = {
                TextButton(onClick = { menu.value = null; model.toggleNotePin(chosen.id) }) {
                    Text(stringResource(if (chosen.pinned) R.string.notes_unpin else R.string.notes_pin))
                }
            },
            dismissButton = {
                if (chosen.author == actor) {
                    TextButton(onClick = { menu.value = null; model.deleteNote(chosen.id) }) { Text(stringResource(R.string.action_delete)) }
                }
            },
        )
    }
}

/** One note in the list: author, time, text, product, tags, deadline and comment counts. */
@Composable
internal fun NoteCard(
    note: AccountNote,
    actor: String,
    palette: TaskPalette,
    now: Date,
    open: () -> Unit,
    menu: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(palette.card, RoundedCornerShape(18.dp))
            .clickable(onClick = open)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!note.read) Box(Modifier.size(8.dp).background(Color(0xFF3B82F6), CircleShape))
            Text(
                if (note.author == actor) stringResource(R.string.notes_mine) else note.authorName,
                Modifier.weight(1f).padding(start = if (note.read) 0.dp else 6.dp),
                color = palette.ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(note.created.take(16).replace('T', ' '), color = palette.muted, fontSize = 11.sp)
            TextButton(onClick = menu) { Text("⋯", color = palette.muted) }
        }
        note.text?.let { Text(it, color = palette.ink, maxLines = 4, overflow = TextOverflow.Ellipsis) }
        note.product?.let { Text(it, color = palette.muted, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (note.pinned) NoteTag(stringResource(R.string.notes_pinned_tag), Color(0xFF8B5CF6))
            if (note.overdue(now)) NoteTag(stringResource(R.string.notes_overdue_tag), Color(0xFFEF4444))
            if (note.task) NoteTag(stringResource(noteStatusLabel(note)), Color(0xFF3B82F6))
        }
        note.deadline?.let {
            Text(stringResource(R.string.notes_deadline, it.format("dd.MM.yyyy", Locale.getDefault())), color = palette.muted, fontSize = 12.sp)
        }
        if (note.comments > 0 || note.photos > 0) {
            Text(
                stringResource(R.string.notes_counts, note.comments, note.unreadComments, note.photos),
                color = if (note.unreadComments > 0) Color(0xFF3B82F6) else palette.muted,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
internal fun NoteTag(text: String, color: Color) {
    Text(
        text,
        Modifier.background(color.copy(alpha = .12f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The task status words the analytics use: sent, in progress, on review, done, approved. */
internal fun noteStatusLabel(note: AccountNote): Int = when {
    note.status == "approved" -> R.string.notes_approved
    note.completed -> R.string.notes_complete
    note.status == "pending_approval" -> R.string.notes_review
    note.status == "in_progress" -> R.string.notes_progress
    else -> R.string.notes_sent
}
