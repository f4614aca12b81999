package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

// Reloads the editor for the user it currently shows.
private fun reopenManagedUserEditor(model: SessionViewModel, state: ManagedUserEditorState) {
    model.openManagedUserEditor(state.id)
}

// Login, full name, email and password inputs. A new user must set a password; for an existing
// user it is optional and a blank value keeps the current one.
@Composable
private fun ManagedUserAccountSection(
    draft: ManagedUserDraft,
    palette: TaskPalette,
    enabled: Boolean,
    organization: String,
    onChange: (ManagedUserDraft) -> Unit,
    isNew: Boolean
) {
    EditorInput(
        label = "Логин",
        value = draft.username,
        placeholder = "geo_pro",
        palette = palette,
        enabled = enabled,
        keyboardType = KeyboardType.Ascii,
        prefix = managedUserPrefix(organization),
        supportingText = "Полный логин для входа: ${draft.fullUsername(organization)}",
        onValueChange = { onChange(draft.copy(username = it)) }
    )
    EditorInput(
        label = "Полное имя",
        value = draft.fullName,
        placeholder = "Введите полное имя",
        palette = palette,
        enabled = enabled,
        icon = '\uf47e',
        onValueChange = { onChange(draft.copy(fullName = it)) }
    )
    EditorInput(
        label = "Email (опционально)",
        value = draft.email,
        placeholder = "user@example.com",
        palette = palette,
        enabled = enabled,
        keyboardType = KeyboardType.Email,
        icon = '\uf422',
        onValueChange = { onChange(draft.copy(email = it)) }
    )
    EditorInput(
        label = if (isNew) "Пароль" else "Новый пароль (опционально)",
        value = draft.password,
        placeholder = if (isNew) "Минимум 6 символов" else "Оставьте пустым для сохранения текущего",
        palette = palette,
        enabled = enabled,
        keyboardType = KeyboardType.Password,
        icon = '\uf4c8',
        onValueChange = { onChange(draft.copy(password = it)) }
    )
}

// Role and store choices; each opens its picker. An unknown store code is shown as is.
@Composable
private fun ManagedUserAssignmentSection(
    draft: ManagedUserDraft,
    palette: TaskPalette,
    enabled: Boolean,
    pickerState: MutableState<ManagedUserPicker?>,
    state: ManagedUserEditorState
) {
    EditorChoice(
        "Роль",
        rosterRole(draft.role).label,
        palette,
        enabled,
        onClick = { pickerState.value = ManagedUserPicker.Role }
    )
    val storeCode = draft.storeCode
    // The store is looked up by title first, then falls back to the raw code. "Не выбрано" is
    // shown only when no store code is set.
    val storeTitle = state.stores.firstOrNull { it.code == storeCode }?.title ?: storeCode ?: "Не выбрано"
    EditorChoice(
        "Магазин (опционально)",
        storeTitle,
        palette,
        enabled,
        onClick = { pickerState.value = ManagedUserPicker.Store }
    )
}

/**
 * The active toggle never mutates the draft; it hands a changed copy to onChange.
 */
@Composable
private fun ManagedUserStatusSection(
    draft: ManagedUserDraft,
    palette: TaskPalette,
    enabled: Boolean,
    onChange: (ManagedUserDraft) -> Unit
) {
    EditorToggle("Активен", draft.active, palette, enabled) { onChange(draft.copy(active = it)) }
}

// Field access toggles: one that switches every field at once, then one per field.
@Composable
private fun ManagedUserFieldsSection(
    palette: TaskPalette,
    enabled: Boolean,
    onChange: (ManagedUserDraft) -> Unit,
    draft: ManagedUserDraft
) {
    // A field counts as on only when its entry is true, so a missing key reads as off. If
    // managedUserFields is empty, all() returns true and "Все поля" shows as on.
    val allChecked = managedUserFields.keys.all { draft.fields[it] == true }
    EditorToggle("Все поля", allChecked, palette, enabled) { checked ->
        onChange(draft.copy(fields = draft.fields + managedUserFields.keys.associateWith { checked }))
    }
    for ((key, label) in managedUserFields) {
        EditorToggle(label, draft.fields[key] == true, palette, enabled) {
            // Writes one key and leaves every other field entry unchanged.
            onChange(draft.copy(fields = draft.fields + (key to it)))
        }
    }
}

/**
 * Only the role is replaced; the other draft values, including unsaved edits, carry over.
 */
private fun changeRole(model: SessionViewModel, draft: ManagedUserDraft, role: String) {
    model.changeManagedUserDraft(draft.copy(role = role))
}
