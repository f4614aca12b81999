/*
 * Edits one dish's checkpoint in a dialog and hands every action to SessionViewModel: saving the
 * typed stock, taking or marking up a photo, marking no delivery, and resetting or discarding a
 * draft. Saving goes through a local save() that may first raise a second confirmation dialog,
 * held in prompt. That prompt's confirm then calls saveCulinaryCheckpoint with the matching flags.
 * Buttons are disabled while dialog.saving is set, and dialog.message shows the model's message
 * text.
 */
package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Held in rememberSaveable, so an open confirmation survives a configuration change.
 */
private enum class CulinaryEditorPrompt { ZeroWithPhoto, ConfirmWeight, Reset }

/**
 * The checkpoint editor of one dish's control point: the stock, a photo from the camera (shown,
 * and marked up if wished), the draft's save, reset or discard, and "no delivery" where the slot has it. An unusual stock, a
 * zero stock over a photo and a reset are confirmed first.
 */
@Composable
internal fun CulinaryCheckEditor(
    dialog: CulinaryEditor,
    screen: SessionScreen.Culinary,
    darkTheme: Boolean,
    appSoftAccent: Color,
    accessMark: Color,
    values: PaddingValues,
    model: SessionViewModel,
) {
    // Keyed by dish and slot, so another checkpoint starts from its own initial stock, formatted
    // by culinaryWeight. An absent stock starts empty.
    var stock by rememberSaveable(dialog.dish.id, dialog.control.slot) {
        mutableStateOf(dialog.initialStock?.let(::culinaryWeight).orEmpty())
    }
    var prompt by rememberSaveable { mutableStateOf<CulinaryEditorPrompt?>(null) }
    // Not saveable, so the markup view closes on a configuration change.
    var markup by remember { mutableStateOf(false) }
    val parsed = parseCulinaryStock(stock)
    // Both a fresh capture and an already stored photo url count as a photo.
    val hasPhoto = dialog.capture != null || dialog.photoUrl != null
    val enabled = !dialog.saving
    fun save() {
        // The weight check runs before the zero check, so an unusual zero stock asks only about
        // the weight. When neither applies, the return skips setting prompt and saves at once.
        prompt = when {
            dialog.stockNeedsConfirmation(parsed) -> CulinaryEditorPrompt.ConfirmWeight
            parsed?.signum() == 0 && hasPhoto -> CulinaryEditorPrompt.ZeroWithPhoto
            else -> return model.saveCulinaryCheckpoint(stock)
        }
    }
    AlertDialog(
        onDismissRequest = model::closeCulinaryEditor,
        title = { Text("${dialog.dish.name} · ${dialog.control.time}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typed text is capped at 32 characters. The save button stays disabled while the
                // text does not parse.
                OutlinedTextField(
                    value = stock,
                    onValueChange = { stock = it.take(32) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.culinary_editor_stock_hint)) },
                    singleLine = true,
                    enabled = enabled,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                ReportCameraControls(dialog.capture?.id, hasPhoto, enabled, model::culinaryCaptureFile, model::takeCulinaryPhoto, {})
                // The photo just taken can be marked up; the marked copy becomes the editor's photo.
                val captured = dialog.capture?.id?.let(model::culinaryCaptureFile)
                if (captured != null) {
                    TextButton(onClick = { markup = true }, enabled = enabled) {
                        Text(stringResource(R.string.culinary_photo_markup), color = appSoftAccent)
                    }
                }
                // Decoded once per capture file. An unreadable file gives null, and then the
                // markup view does not appear even after its button is tapped.
                val image = remember(captured) { captured?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap() }
                if (markup && captured != null && image != null) {
                    CulinaryPhotoMarkup(captured, image, { markup = false }) { marked ->
                        markup = false
                        // The marked file goes through the same call as a new camera photo.
                        model.takeCulinaryPhoto(marked.file)
                    }
                }
                // Offered only for slots whose supportsNoDelivery is set.
                if (dialog.control.slot.supportsNoDelivery) {
                    TextButton(onClick = { model.markCulinaryNoDelivery(true) }, enabled = enabled) {
                        Text(stringResource(R.string.culinary_no_delivery), color = appSoftAccent)
                    }
                }
                // Reset appears when there is something to clear, either a stored record or a
                // draft. Discard appears only for a draft.
                if (dialog.record != null || dialog.draft != null) {
                    TextButton(onClick = { prompt = CulinaryEditorPrompt.Reset }, enabled = enabled) {
                        Text(stringResource(R.string.culinary_editor_reset), color = accessMark)
                    }
                }
                if (dialog.draft != null) {
                    TextButton(onClick = model::discardCulinaryEditorDraft, enabled = enabled) {
                        Text(stringResource(R.string.culinary_discard_draft), color = accessMark)
                    }
                }
                // The red tone is picked per theme.
                dialog.message?.let { Text(stringResource(it), color = Color(if (darkTheme) 0xFFFF938D else 0xFFBA171F)) }
            }
        },
        confirmButton = {
            TextButton(onClick = ::save, enabled = enabled && parsed != null) {
                Text(stringResource(R.string.culinary_editor_save), color = appSoftAccent)
            }
        },
        dismissButton = {
            TextButton(onClick = model::closeCulinaryEditor, enabled = enabled) {
                Text(stringResource(R.string.close), color = appSoftAccent)
            }
        },
    )
    // Cancel or dismiss only clears prompt and leaves the editor open with its text.
    prompt?.let { shown ->
        AlertDialog(
            onDismissRequest = { prompt = null },
            text = {
                Text(
                    when (shown) {
                        CulinaryEditorPrompt.ConfirmWeight -> stringResource(R.string.culinary_editor_confirm_stock, stock)
                        CulinaryEditorPrompt.ZeroWithPhoto -> stringResource(R.string.culinary_stock, stock)
                        CulinaryEditorPrompt.Reset -> stringResource(R.string.culinary_editor_reset)
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    prompt = null
                    when (shown) {
                        // Only this path passes confirmedStock. A zero stock with a photo is saved
                        // without flags, and a reset sends empty text with reset set.
                        CulinaryEditorPrompt.ConfirmWeight -> model.saveCulinaryCheckpoint(stock, confirmedStock = true)
                        CulinaryEditorPrompt.ZeroWithPhoto -> model.saveCulinaryCheckpoint(stock)
                        CulinaryEditorPrompt.Reset -> model.saveCulinaryCheckpoint("", reset = true)
                    }
                }) { Text(stringResource(R.string.culinary_editor_save), color = appSoftAccent) }
            },
            dismissButton = {
                TextButton(onClick = { prompt = null }) { Text(stringResource(R.string.cancel), color = appSoftAccent) }
            },
        )
    }
}
