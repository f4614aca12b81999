/*
 * Edits a note draft whose form state lives in the view model. Each control passes a copy of the
 * form with one field changed to editNoteDraft and shows whatever form comes back. Back, either
 * the system gesture or the header button, calls closeNoteDraft. The pinned send button calls
 * sendNoteDraft.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The note editor: a note or a task (with its deadline day), its text and the photos it carries
 * (those shared into the app). Sending goes through the notes REST call.
 */
@Composable
internal fun NoteDraftScreen(draft: SessionScreen.NoteDraft, model: SessionViewModel) {
    // The palette follows the app's own dark-theme setting, not the composable's surroundings.
    val palette = TaskPalette(artDarkTheme())
    val form = draft.form
    // System Back and the header's Back button both close the draft the same way.
    BackHandler(onBack = model::closeNoteDraft)
    // safeDrawingPadding keeps the header and the send button clear of the system bars and
    // cutouts.
    Column(Modifier.fillMaxSize().background(palette.page).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().background(palette.card).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = model::closeNoteDraft) { Text(stringResource(R.string.back)) }
            Text(stringResource(R.string.note_push_new), Modifier.weight(1f), color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) lets the form scroll while the send button below it stays at the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.notes_is_task), Modifier.weight(1f), color = palette.ink)
                // The deadline field exists only while isTask is on. Switching it off hides the
                // field but keeps its value in the form.
                Switch(checked = form.isTask, onCheckedChange = { model.editNoteDraft(form.copy(isTask = it)) })
            }
            if (form.isTask) {
                OutlinedTextField(
                    value = form.deadline,
                    onValueChange = { model.editNoteDraft(form.copy(deadline = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.notes_deadline, "")) },
                    singleLine = true,
                )
            }
            // The text field holds no local state. Every keystroke goes through the model, so the
            // field shows only what editNoteDraft stores.
            OutlinedTextField(
                value = form.text,
                onValueChange = { model.editNoteDraft(form.copy(text = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.notes_draft_text)) },
                minLines = 4,
            )
            // The count line appears only when photos are attached, and only the photo count, its
            // third argument, varies.
            if (form.photos.isNotEmpty()) {
                Text(stringResource(R.string.notes_counts, 0, 0, form.photos.size), color = palette.muted)
            }
            // draft.message is a string resource id, set by the model, for example after a failed
            // send.
            draft.message?.let { Text(stringResource(it), color = Color(0xFFDC2626)) }
        }
        // Enabled only when no send is running, the form allows sending and there is content.
        // Blank text with one photo can be sent, but whitespace-only text with no photos cannot.
        Button(
            onClick = model::sendNoteDraft,
            enabled = !draft.sending && form.canSend && (form.text.isNotBlank() || form.photos.isNotEmpty()),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) { Text(stringResource(R.string.messenger_send)) }
    }
}
