/*
 * Renders a full-screen editor for one managed user from a ManagedUserEditorState and writes every
 * change back through SessionViewModel calls. The header holds back, save and home actions. When
 * no draft is loaded yet, the screen shows a spinner, or a back button once an error is set,
 * instead of the form. Each field edit copies the current draft with one field changed and hands
 * it to the model, so the screen keeps no draft of its own beyond which picker dialog is open.
 * Role and store choices come from an AlertDialog driven by the pickerName state and the
 * ManagedUserPicker enum.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Source list for the role picker: each string becomes one dialog option whose label comes from
 * rosterRole.
 */
private val managedUserRoles = emptyList<String>()

private val editorGreen = Color(0xFF22C55E)

/**
 * Two-stop gradient for the save button; its first and last colors also tint the status section's
 * icon tile.
 */
private val editorSaveGradient = listOf(editorGreen, Color(0xFF16A34A))

/**
 * Lays out the header, an optional error line, then either the loading/error placeholder or the
 * scrollable form, with the picker dialog drawn last so it sits over the form.
 */
@Composable
internal fun ManagedUserEditor(
    editor: ManagedUserEditorState,
    organization: String,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    val palette = TaskPalette(artDarkTheme())
    val draft = editor.draft
    // A null id marks a new user: it picks the header title, the email label and hint, and is the
    // only case where email stays editable.
    val isNew = editor.id == null
    val saving = editor.saving
    // Keyed on editor.id, so moving to another user recreates this state with no dialog open; null
    // means no picker is shown.
    var pickerName by remember(editor.id) { mutableStateOf<ManagedUserPicker?>(null) }
    // System back runs the same closeManagedUsers call as the header back button.
    BackHandler { model.closeManagedUsers() }
    Column(
        Modifier
            .fillMaxSize()
            .background(if (palette.dark) Color.Black else Color(0xFFF2F2F7))
            .padding(insets),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both gradient stops use the card color, so the back button gets a flat fill with a
            // light shadow.
            HeaderAction('\uF3D2', 17, "\u041d\u0430\u0437\u0430\u0434", palette.ink, listOf(palette.card, palette.card), Color.Black.copy(alpha = 0.09f), model::closeManagedUsers)
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ReportGlyph('\uF419', appBrandAccent(palette.dark), 16)
                Text(
                    text = if (isNew) "\u041d\u043e\u0432\u044b\u0439 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c" else "\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435",
                    color = palette.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = storefrontFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // While saving, a spinner takes the save button's place so a second save can't be
            // started; with no draft neither appears.
            if (saving) {
                CircularProgressIndicator(Modifier.size(22.dp), color = editorGreen, strokeWidth = 2.dp)
            } else if (draft != null) {
                Box(
                    Modifier
                        .dropShadow(RoundedCornerShape(12.dp), Shadow(radius = 12.dp, color = editorGreen.copy(alpha = 0.30f), offset = DpOffset(0.dp, 4.dp)))
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brush.linearGradient(editorSaveGradient))
                        .clickable(role = Role.Button) { model.saveManagedUser() }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                ) {
                    EditorText("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", Color.White, 14, FontWeight.SemiBold)
                }
            }
            val accent = appBrandAccent(palette.dark)
            // The home button calls leaveManagedUsers, a different model call from the back
            // button's closeManagedUsers.
            HeaderAction('\uF6CA', 17, "\u0414\u043e\u043c\u043e\u0439", Color.White, listOf(accent, accent), accent.copy(alpha = 0.30f), model::leaveManagedUsers)
        }
        // The error line shows whether or not a draft exists, so a failed save leaves the form
        // visible below the message.
        editor.error?.let {
            EditorText(it, Color(if (palette.dark) 0xFFFF9F92 else 0xFFB42318), 14, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        // Without a draft, a spinner means loading; once error is non-null the spinner gives way
        // to a back button.
        if (draft == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (editor.error == null) {
                    CircularProgressIndicator()
                } else {
                    TextButton(onClick = model::closeManagedUsers) { Text("\u041d\u0430\u0437\u0430\u0434") }
                }
            }
            // Returning here also skips the picker dialog at the end, so a pickerName left set
            // shows nothing until a draft exists.
            return@Column
        }
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The width cap of 680dp plus the outer column's centering keeps the form a fixed
            // column on wide screens.
            Column(
                Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Single path for all plain field edits; role changes go through changeRole
                // instead.
                val updateDraft: (ManagedUserDraft) -> Unit = { model.changeManagedUserDraft(it) }
                EditorSection("\u041e\u0441\u043d\u043e\u0432\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", '\uF419', Color(0xFF3B82F6), Color(0xFF6366F1), palette) {
                    // Each callback copies the draft read in this composition; the new value
                    // appears only after the model publishes the updated draft and the screen
                    // recomposes.
                    GroupedTextField(draft.fullName, "\u0424\u0418\u041e", editable = !saving, modifier = Modifier.fillMaxWidth()) { value -> updateDraft(draft.copy(fullName = value)) }
                    Divider(Modifier.padding(horizontal = 14.dp))
                    // Email is read-only for existing users even when not saving, because editable
                    // needs both !saving and isNew.
                    GroupedTextField(draft.email, if (isNew) "E-mail \u2014 \u0434\u043b\u044f \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f" else "E-mail", editable = !saving && isNew, modifier = Modifier.fillMaxWidth()) { value -> updateDraft(draft.copy(email = value)) }
                    if (isNew) EditorHint("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442 \u0441\u0441\u044b\u043b\u043a\u0443 \u0432\u0445\u043e\u0434\u0430.")
                }
                EditorSection("\u0420\u043e\u043b\u044c \u0438 \u043c\u0430\u0433\u0430\u0437\u0438\u043d", '\uF8B5', Color(0xFFF97316), Color(0xFFEA580C), palette) {
                    PickerRow("\u0420\u043e\u043b\u044c", "${rosterRole(draft.role).label} \u2306", saving) { pickerName = ManagedUserPicker.Role }
                    Divider(Modifier.padding(horizontal = 14.dp))
                    // Store label: a null storeCode shows the fallback text; a code found in
                    // editor.stores shows that store's title; an unknown code shows the raw code.
                    // For example "S1" with a store titled "Center" shows "Center", and "S9" with
                    // no match shows "S9".
                    PickerRow("\u041c\u0430\u0433\u0430\u0437\u0438\u043d", "${draft.storeCode?.let { code -> editor.stores.firstOrNull { it.code == code }?.title ?: code } ?: "\u0412\u0441\u0435 \u0438\u043b\u0438 \u0431\u0435\u0437 \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430"} \u2306", saving) { pickerName = ManagedUserPicker.Store }
                }
                EditorSection("\u0421\u0442\u0430\u0442\u0443\u0441", '\uF5CC', editorSaveGradient.first(), editorSaveGradient.last(), palette) {
                    // Hand-built row rather than EditorToggle because it needs a second, muted
                    // description line under the title.
                    Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
                            EditorText("\u0410\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u0441\u043e\u0442\u0440\u0443\u0434\u043d\u0438\u043a", palette.ink, 15)
                            EditorText("\u041d\u0435\u0430\u043a\u0442\u0438\u0432\u043d\u044b\u0439 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0432\u043e\u0439\u0442\u0438 \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435", palette.muted2, 12)
                        }
                        // Disabled while saving, like every other input on the form.
                        AppSwitch(checked = draft.active, enabled = !saving, onCheckedChange = { updateDraft(draft.copy(active = it)) })
                    }
                }
                EditorSection("\u0412\u0438\u0434\u0438\u043c\u043e\u0441\u0442\u044c \u043f\u043e\u043b\u0435\u0439", '\uF425', Color(0xFF8B5CF6), Color(0xFF7C3AED), palette) {
                    // Each visibility toggle flips one boolean on the draft; all five share the
                    // disabled-while-saving rule.
                    EditorToggle("\u041f\u043e\u043a\u043a\u0430", draft.showBreed, saving) { updateDraft(draft.copy(showBreed = it)) }
                    Divider(Modifier.padding(horizontal = 14.dp))
                    EditorToggle("\u0418\u0441\u0445. \u0441\u043f\u0435\u0446-\u043f\u043e\u043a\u043a\u0430", draft.showHeaderBreed, saving) { updateDraft(draft.copy(showHeaderBreed = it)) }
                    Divider(Modifier.padding(horizontal = 14.dp))
                    EditorToggle("\u0427\u0435\u0440\u0435\u0437 \u0426\u0440\u0435\u0441\u043b\u043e", draft.showThrough, saving) { updateDraft(draft.copy(showThrough = it)) }
                    Divider(Modifier.padding(horizontal = 14.dp))
                    EditorToggle("\u0412\u043d\u0443\u0442\u0440\u0438 \u0420\u0430\u043c\u044b", draft.showCrop, saving) { updateDraft(draft.copy(showCrop = it)) }
                    Divider(Modifier.padding(horizontal = 14.dp))
                    EditorToggle("\u0426\u0432\u0435\u0442", draft.showColor, saving) { updateDraft(draft.copy(showColor = it)) }
                }
            }
        }

        // The dialog exists only while a picker is selected; dismissing, Done and any option tap
        // all reset pickerName to null.
        pickerName?.let { selected ->
            val options = if (selected == ManagedUserPicker.Role) {
                managedUserRoles.map { role -> role to rosterRole(role).label }
            } else {
                // A leading null entry lets the user clear the store; after it comes one entry per
                // store as code and title.
                listOf<String?>(null).map { it to "\u0411\u0435\u0437 \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0430" } + editor.stores.map { it.code to it.title }
            }
            AlertDialog(
                onDismissRequest = { pickerName = null },
                confirmButton = { TextButton(onClick = { pickerName = null }) { Text("\u0413\u043e\u0442\u043e\u0432\u043e") } },
                title = { Text(if (selected == ManagedUserPicker.Role) "\u0420\u043e\u043b\u044c" else "\u041c\u0430\u0433\u0430\u0437\u0438\u043d") },
                text = {
                    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                        // A role tap calls changeRole with the current draft and skips a null
                        // value; a store tap copies storeCode, null included, into the draft.
                        // Either way the dialog then closes.
                        options.forEach { (value, label) ->
                            TextButton(onClick = {
                                if (selected == ManagedUserPicker.Role) value?.let { model.changeRole(draft, it) }
                                if (selected != ManagedUserPicker.Role) model.changeManagedUserDraft(draft.copy(storeCode = value))
                                pickerName = null
                            }, modifier = Modifier.fillMaxWidth()) { Text(label) }
                        }
                    }
                },
            )
        }
    }
}

/**
 * Section layout: a title row with a small gradient icon tile, then a rounded card that holds the
 * caller's rows.
 */
@Composable
private fun EditorSection(
    title: String,
    icon: Char,
    start: Color,
    end: Color,
    palette: TaskPalette,
    content: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(24.dp).clip(RoundedCornerShape(8.dp)).background(Brush.linearGradient(listOf(start, end))),
                contentAlignment = Alignment.Center,
            ) { ReportGlyph(icon, Color.White, 11) }
            EditorText(title, palette.ink2, 12, FontWeight.SemiBold)
        }
        // dropShadow comes before clip so the shadow is drawn outside the clipped card; the border
        // comes after the background so it draws on top, and all use the same 28dp corner.
        Column(
            Modifier
                .dropShadow(RoundedCornerShape(28.dp), Shadow(radius = 16.dp, color = Color.Black.copy(alpha = 0.10f), offset = DpOffset(0.dp, 4.dp)))
                .clip(RoundedCornerShape(28.dp))
                .background(palette.card)
                .border(1.dp, if (palette.dark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f), RoundedCornerShape(28.dp)),
            content = { content() },
        )
    }
}

/**
 * Whole row is the tap target; disabled turns off clicks but keeps the text shown.
 */
@Composable
private fun PickerRow(title: String, value: String, disabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !disabled, role = Role.Button, onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colors come from a fresh TaskPalette built from artDarkTheme, not from the caller's
        // palette.
        EditorText(title, TaskPalette(artDarkTheme()).ink, 15, modifier = Modifier.weight(1f))
        // A blank value falls back to placeholder text, so the row never shows an empty value.
        EditorText(value.ifBlank { "\u041d\u0435 \u0432\u044b\u0431\u0440\u0430\u043d" }, TaskPalette(artDarkTheme()).muted2, 13)
    }
}

/**
 * Labeled switch row: the title takes the remaining width, pushing the switch to the trailing
 * edge.
 */
@Composable
private fun EditorToggle(title: String, checked: Boolean, disabled: Boolean, onChecked: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        EditorText(title, TaskPalette(artDarkTheme()).ink, 15, modifier = Modifier.weight(1f))
        // enabled is the inverse of disabled, so a toggle stays locked while a save runs.
        AppSwitch(checked = checked, enabled = !disabled, onCheckedChange = onChecked)
    }
}

/**
 * Muted small text indented to line up with the rows inside a section card.
 */
@Composable
private fun EditorHint(value: String) = EditorText(value, TaskPalette(artDarkTheme()).muted2, 12, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))

/**
 * Shared text wrapper: size is in sp, a null weight keeps the default, and every call uses
 * storefrontFont.
 */
@Composable
private fun EditorText(
    value: String,
    color: Color,
    size: Int,
    weight: FontWeight? = null,
    modifier: Modifier = Modifier,
) = Text(value, modifier = modifier, color = color, fontSize = size.sp, fontWeight = weight, fontFamily = storefrontFont)

/**
 * Which picker dialog is open; the editor checks only for Role, so any other value is treated as
 * the store picker.
 */
private enum class ManagedUserPicker { Role, Store }
