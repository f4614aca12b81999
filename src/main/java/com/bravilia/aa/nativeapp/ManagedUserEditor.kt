/*
 * Renders the create-or-edit screen for a managed user from a ManagedUserEditorState supplied by
 * SessionViewModel. Every edit builds a copied ManagedUserDraft and hands it to
 * model.changeManagedUserDraft, so the model holds the draft and this screen only redraws what it
 * gets back. Only the choice of which picker is open lives locally, in remembered state; the
 * picker dialog writes the chosen role or store code back through the model. While the draft is
 * still null the screen shows a spinner, or a retry button when an error is set. While saving,
 * every input is disabled and the save button shows progress.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color
import java.util.Locale
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog

/**
 * Used as the checked track colour of every switch and as the first stop of the save gradient.
 */
private val editorGreen = Color(0xFF22C55E)
/**
 * Shared by the save button and the icon badge of the status section, so both always use the same
 * colours.
 */
private val editorSaveGradient = listOf(editorGreen, Color(0xFF16A34A))
/**
 * Role keys offered by the role picker, in this order. Labels come from rosterRole at display
 * time. A draft whose role is not in this list still shows its label in the role row; it just
 * cannot be picked again.
 */
private val managedUserRoles = listOf(
    "director",
    "systemAnalyst",
    "manager",
    "admin",
    "seller",
    "warehouse",
    "accountant",
    "categoryManager",
    "chef",
    "sousChef",
)

/**
 * linkedMapOf keeps insertion order, so the per-field toggles and the all-fields check follow this
 * order. The keys are the ids stored in ManagedUserDraft.fields, and the values are the labels
 * shown.
 */
private val managedUserFields = linkedMapOf(
    "stock" to "Остаток",
    "sale_price" to "Цена продажи",
    "markup" to "Наценка",
    "min_stock" to "Минимальный остаток",
    "stock_days" to "Дни запаса",
    "ssr" to "ССР",
    "status" to "Статус",
    "last_receipt_date" to "Дата последней поставки",
    "last_receipt_quantity" to "Количество последней поставки",
    "last_receipt_price" to "Цена последней поставки",
    "supplier" to "Поставщик",
    "request_date" to "Дата заявки",
    "request_quantity" to "Количество заявки",
    "request_supplier" to "Поставщик заявки",
    "report1" to "Отсутствие по причине",
    "daily_sales" to "Дневные продажи",
    "report_buttons" to "Кнопки отчетов",
    "canSelectStoreInSearch" to "Выбор магазина",
)

/**
 * Every field defaults to visible except canSelectStoreInSearch. For example, "stock" maps to true
 * and "canSelectStoreInSearch" maps to false.
 */
val managedUserFieldDefaults = managedUserFields.keys.associateWith { key ->
    key != "canSelectStoreInSearch"
}

/**
 * Lowercases with Locale.ROOT so the prefix does not change with the device language. For example,
 * organization "Geo" gives "geo_".
 */
fun managedUserPrefix(organization: String): String = "${organization.lowercase(Locale.ROOT)}_"

/**
 * Background for both text inputs and choice rows, so the two kinds of control match in each
 * theme.
 */
internal val TaskPalette.editorInputFill: Color
    get() = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)

// Reloads the editor for the user it currently shows.
private fun reopenManagedUserEditor(model: SessionViewModel, state: ManagedUserEditorState) {
    // Used by the retry button shown when the draft failed to load.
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
    // The prefix is drawn as a fixed box, so the field holds only the part after it. The caption
    // is rebuilt on every keystroke because each change produces a new draft.
    EditorInput(
        title = "Логин",
        value = draft.username,
        placeholder = "geo_pro",
        palette = palette,
        enabled = enabled,
        keyboard = KeyboardType.Ascii,
        prefix = managedUserPrefix(organization),
        caption = "Полный логин для входа: ${draft.fullUsername(organization)}",
        change = { onChange(draft.copy(username = it)) }
    )
    EditorInput(
        title = "Полное имя",
        value = draft.fullName,
        placeholder = "Введите полное имя",
        palette = palette,
        enabled = enabled,
        icon = '\uf47e',
        change = { onChange(draft.copy(fullName = it)) }
    )
    EditorInput(
        title = "Email (опционально)",
        value = draft.email,
        placeholder = "user@example.com",
        palette = palette,
        enabled = enabled,
        keyboard = KeyboardType.Email,
        icon = '\uf422',
        change = { onChange(draft.copy(email = it)) }
    )
    // KeyboardType.Password is what makes EditorInput mask this field.
    EditorInput(
        title = if (isNew) "Пароль" else "Новый пароль (опционально)",
        value = draft.password,
        placeholder = if (isNew) "Минимум 6 символов" else "Оставьте пустым для сохранения текущего",
        palette = palette,
        enabled = enabled,
        keyboard = KeyboardType.Password,
        icon = '\uf4c8',
        change = { onChange(draft.copy(password = it)) }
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
    // The row shows the label from rosterRole, not the raw role key.
    EditorChoice(
        "Роль",
        rosterRole(draft.role).label,
        palette,
        enabled,
        select = { pickerState.value = ManagedUserPicker.Role }
    )
    val storeCode = draft.storeCode
    // Falls back in order: the title of the matching store, then the raw code, then "Не выбрано"
    // when the code is null. For example, code "S12" with no matching store shows "S12".
    val storeTitle = state.stores.firstOrNull { it.code == storeCode }?.title ?: storeCode ?: "Не выбрано"
    // Tapping only records which picker to open; ManagedUserEditor draws the dialog from that
    // state.
    EditorChoice(
        "Магазин (опционально)",
        storeTitle,
        palette,
        enabled,
        select = { pickerState.value = ManagedUserPicker.Store }
    )
}

@Composable
private fun ManagedUserStatusSection(
    draft: ManagedUserDraft,
    palette: TaskPalette,
    enabled: Boolean,
    onChange: (ManagedUserDraft) -> Unit
) {
    // Flipping the switch copies the draft with the new active flag and reports it through
    // onChange.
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
    // A key missing from draft.fields counts as off, so with an empty map this is false and the
    // "all" switch shows off.
    val allChecked = managedUserFields.keys.all { draft.fields[it] == true }
    // The map plus operator overwrites every managed key with the same value. Keys in draft.fields
    // that are not in managedUserFields are kept untouched.
    EditorToggle("Все поля", allChecked, palette, enabled) { checked ->
        onChange(draft.copy(fields = draft.fields + managedUserFields.keys.associateWith { checked }))
    }
    for ((key, label) in managedUserFields) {
        // A missing key is shown as off. Toggling adds or replaces only that one key.
        EditorToggle(label, draft.fields[key] == true, palette, enabled) {
            onChange(draft.copy(fields = draft.fields + (key to it)))
        }
    }
}

/**
 * Copies the captured draft with the new role and sends it to the model; called from the role
 * picker.
 */
private fun changeRole(model: SessionViewModel, draft: ManagedUserDraft, role: String) {
    model.changeManagedUserDraft(draft.copy(role = role))
}

/**
 * Draws a header (gradient icon badge plus title) above a rounded, shadowed card that holds the
 * section's fields, spaced 14dp apart.
 */
@Composable
private fun EditorSection(title:String, icon:Char, start:Color, end:Color, palette:TaskPalette, fields:@Composable ()->Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement=Arrangement.spacedBy(10.dp)) {
        Row(Modifier.padding(start=4.dp), horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.CenterVertically) {
            Box(Modifier.size(28.dp).background(Brush.linearGradient(listOf(start,end)), RoundedCornerShape(8.dp)), contentAlignment=Alignment.Center) {
                ReportGlyph(icon, Color.White, 15)
            }
            EditorText(title, palette.ink, 15, FontWeight.Medium)
        }
        val shape=RoundedCornerShape(16.dp)
        // The shadow is darker in dark theme (alpha 0.3 against 0.05), so the card stays visible
        // on the dark page.
        Column(Modifier.fillMaxWidth().dropShadow(shape, androidx.compose.ui.graphics.shadow.Shadow(12.dp,Color.Black.copy(alpha=if(palette.dark)0.3f else 0.05f),offset=androidx.compose.ui.unit.DpOffset(0.dp,4.dp))).background(if(palette.dark) Color(0xFF1C1C1E) else Color.White,shape).padding(18.dp), verticalArrangement=Arrangement.spacedBy(14.dp)) {
            fields()
        }
    }
}

/**
 * A titled single-line field, with an optional fixed prefix box, a leading glyph and a caption
 * beneath it. Every edit goes straight to change.
 */
@Composable
private fun EditorInput(
    title: String,
    value: String,
    placeholder: String,
    palette: TaskPalette,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    prefix: String? = null,
    caption: String? = null,
    icon: Char? = null,
    change: (String) -> Unit
) {
    val shape = RoundedCornerShape(12.dp)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        EditorText(title, palette.muted, 14, FontWeight.Medium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Uses the same 48dp minimum height as the field, so the prefix box and the input line
            // up.
            if (prefix != null) {
                Box(
                    Modifier.heightIn(min = 48.dp)
                        .background(Color(if (palette.dark) 0xFF3A3A3C else 0xFFE5E5EA), shape)
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center
                ) { EditorText(prefix, palette.ink, 16, FontWeight.Medium) }
            }
            // weight(1f) lets the field take whatever width is left after the prefix box.
            BasicTextField(
                value = value,
                onValueChange = change,
                enabled = enabled,
                singleLine = true,
                textStyle = TextStyle(
                    color = palette.ink,
                    fontFamily = storefrontFont,
                    fontSize = 15.sp
                ),
                keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                visualTransformation = if (keyboard == KeyboardType.Password) {
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                cursorBrush = SolidColor(appBrandAccent(palette.dark)),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(palette.editorInputFill, shape)
                            .padding(horizontal = 12.dp)
                    ) {
                        if (icon != null) ReportGlyph(icon, palette.muted, 16)
                        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                            // The placeholder shares the box with inner() and is drawn only while
                            // the value is empty. inner() is always called so the cursor and typed
                            // text still appear.
                            if (value.isEmpty()) Text(
                                placeholder,
                                color = palette.muted.copy(alpha = 0.72f),
                                fontSize = 15.sp,
                                fontFamily = storefrontFont,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                            inner()
                        }
                    }
                }
            )
        }
        // The caption is drawn only when one is passed; here only the login field passes one.
        if (caption != null) {
            EditorText(caption, palette.muted.copy(alpha = 0.72f), 12)
        }
    }
}

@Composable
private fun EditorChoice(
    title: String,
    value: String,
    palette: TaskPalette,
    enabled: Boolean,
    select: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        EditorText(title, palette.muted, size = 14, weight = FontWeight.Medium)
        // Modifier order matters: clip comes before background and clickable, so the fill and
        // ripple follow the rounded shape. Padding comes after clickable, so the whole row,
        // padding included, responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.editorInputFill)
                .clickable(enabled = enabled, role = Role.Button, onClick = select)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EditorText(value, palette.ink, size = 15, modifier = Modifier.weight(1f))
            // A trailing glyph marking the row as one that opens a choice.
            ReportGlyph('\uf5d5', palette.muted, size = 13)
        }
    }
}

@Composable
private fun EditorToggle(
    title: String,
    value: Boolean,
    palette: TaskPalette,
    enabled: Boolean,
    change: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EditorText(title, palette.ink, size = 14, modifier = Modifier.weight(1f))
        // The switch only reports its new value through change; the shown state comes from value,
        // so it moves only after the caller updates the draft.
        Switch(
            checked = value,
            onCheckedChange = change,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = editorGreen,
            ),
        )
    }
}

// Draws a line of editor text in the storefront font, using the given colour,
// size, weight and modifier.
@Composable
private fun EditorText(text: String, ink: Color, size: Int, weight: FontWeight = FontWeight.Normal, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = ink,
        style = TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = storefrontFont)
    )
}

/**
 * The user editor over the users screen: the account, role and store, status and field sections
 * of the draft, saved through the model; the role and store pickers open as a dialog.
 */
@Composable
internal fun ManagedUserEditor(
    editor: ManagedUserEditorState,
    organization: String,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    // The palette is built from the current theme flag on each composition.
    val palette = TaskPalette(artDarkTheme())
    val draft = editor.draft
    val enabled = !editor.saving
    // Keyed on editor.id, so moving to another user, or from new to existing, drops any open
    // picker.
    val picker = remember(editor.id) { mutableStateOf<ManagedUserPicker?>(null) }
    // System back goes to closeManagedUsers, the same action as the header's close callback.
    BackHandler { model.closeManagedUsers() }
    Column(Modifier.fillMaxSize().background(palette.page).padding(insets)) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            // A null id means a new user; the same test picks the password rules in the account
            // section.
            NoSalesReportHeader(if (editor.id == null) "Новый пользователь" else "Редактирование", '\uF419', null, model::closeManagedUsers, model::leaveManagedUsers, font = storefrontFont)
        }
        // The error line sits above both the loading state and the loaded sections.
        editor.error?.let { EditorText(it, Color(0xFFB42318), 14, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) }
        // With no draft, the screen shows a spinner, or a retry button if an error is set.
        // return@Column leaves only the Column; the picker block below still runs, which is why it
        // checks draft again.
        if (draft == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (editor.error == null) CircularProgressIndicator() else TextButton(onClick = { reopenManagedUserEditor(model, editor) }, content = retryLambda)
            }
            return@Column
        }
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // A single callback shared by the account, status and field sections.
            val change: (ManagedUserDraft) -> Unit = model::changeManagedUserDraft
            EditorSection("Учётная запись", '\uF419', Color(0xFF3B82F6), Color(0xFF6366F1), palette) {
                // The last argument tells the account section whether the user is new.
                ManagedUserAccountSection(draft, palette, enabled, organization, change, editor.id == null)
            }
            EditorSection("Роль и магазин", '\uF8B5', Color(0xFFF97316), Color(0xFFEA580C), palette) {
                ManagedUserAssignmentSection(draft, palette, enabled, picker, editor)
            }
            EditorSection("Статус", '\uF5CC', editorSaveGradient.first(), editorSaveGradient.last(), palette) {
                ManagedUserStatusSection(draft, palette, enabled, change)
            }
            EditorSection("Видимость полей", '\uF425', Color(0xFF8B5CF6), Color(0xFF7C3AED), palette) {
                ManagedUserFieldsSection(palette, enabled, change, draft)
            }
            // Clicks are disabled while saving, so repeated taps cannot call saveManagedUser again
            // until saving clears.
            Box(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(16.dp)).background(Brush.horizontalGradient(editorSaveGradient))
                    .clickable(enabled = enabled, role = Role.Button, onClick = model::saveManagedUser),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label for as long as editor.saving is true.
                if (editor.saving) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else EditorText("Сохранить", Color.White, 16, FontWeight.SemiBold)
            }
        }
    }
    // The dialog is drawn outside the Column, so it appears over the whole screen. It shows only
    // when a draft exists and a picker is selected.
    if (draft != null) picker.value?.let { selected ->
        val options: List<Pair<String?, String>> = if (selected == ManagedUserPicker.Role) {
            managedUserRoles.map { it to rosterRole(it).label }
        } else {
            // The store list starts with a null entry so a store can be cleared. The role list has
            // no null entry.
            listOf<Pair<String?, String>>(null to "Не выбрано") + editor.stores.map { it.code to it.title }
        }
        AlertDialog(
            onDismissRequest = { picker.value = null },
            confirmButton = { TextButton(onClick = { picker.value = null }, content = doneLambda) },
            title = { Text(if (selected == ManagedUserPicker.Role) "Роль" else "Магазин") },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    options.forEach { (value, label) ->
                        TextButton(onClick = {
                            if (selected == ManagedUserPicker.Role) value?.let { changeRole(model, draft, it) }
                            else model.changeManagedUserDraft(draft.copy(storeCode = value))
                            picker.value = null
                        }, modifier = Modifier.fillMaxWidth()) { Text(label) }
                    }
                }
            },
        )
    }
}
