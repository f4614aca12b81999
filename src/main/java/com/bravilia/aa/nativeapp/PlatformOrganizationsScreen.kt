/*
 * Compose UI for a list of platform organizations, the dialog that creates one, and the editor for
 * one organization's title, activity and grouped settings. PlatformOrganizationsScreen reads a
 * SessionScreen.PlatformOrganizations state. When that state holds an editor, the editor replaces
 * the list. Otherwise the screen shows a header, then a spinner, a message or the rows, and draws
 * the creation dialog on top while a creation is pending. Apart from the selected settings tab,
 * which is remembered locally, the displayed state comes from the screen objects, and user actions
 * go to SessionViewModel methods.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.focus.FocusManager
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.border
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton

/**
 * Glyph for the list header. It is not private, unlike the neighboring constants, so it is visible
 * outside this file.
 */
const val PLATFORM_ORGANIZATIONS_ICON = '\uf8b5'

private const val PLATFORM_ORGANIZATION_NAME = "Название организации"

/**
 * Green used for activity toggles, the bool setting toggles and the row's saving spinner.
 */
private val platformOrganizationActive = Color(0xFF34C759)

@Composable
fun PlatformOrganizationsScreen(
    screen: SessionScreen.PlatformOrganizations,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    // An open editor takes over the whole screen. The early return skips this screen's
    // BackHandler, the list and the creation dialog, so back presses reach only the editor's own
    // handler.
    screen.editor?.let { editor ->
        PlatformOrganizationEditorScreen(editor = editor, values = insets, model = model)
        return
    }

    // Registered only when no editor is open, because of the return above.
    BackHandler { model.closePlatformOrganizations() }
    val dark = artDarkTheme()
    // Text and secondary colors follow artDarkTheme; the card color gives rows their surface
    // against the home background.
    val text = if (dark) Color(0xFFF2F2F7) else Color.Black
    val muted = if (dark) Color(0xFFAEAEB2) else Color(0xFF636366)
    val card = if (dark) Color(0xFF1C1C1E) else Color.White
    // Id of the organization currently being updated, or null. It feeds navBusy and is passed to
    // every row's content.
    val updatingId = screen.updatingOrganizationId
    // Header actions are disabled while loading, updating or creating an organization.
    val navBusy = screen.loading || updatingId != null || screen.create != null
    val progressColor = if (dark) Color(0xFF96BFE9) else Color(0xFF4A90D9)
    val backgroundColor = mobileHomeBackground(dark)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .padding(insets)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both callbacks close the screen; the second one passes true to
        // closePlatformOrganizations.
        NoSalesReportHeader(
            stringResource(R.string.platform_organizations),
            PLATFORM_ORGANIZATIONS_ICON,
            null,
            { model.closePlatformOrganizations() },
            { model.closePlatformOrganizations(true) },
            extraAction = {
                Row {
                    // Both header buttons get !navBusy, so neither can start a creation or refresh
                    // while another operation runs.
                    PlatformOrganizationHeaderAction('\uF48B', "Новая организация", !navBusy, model::startPlatformOrganizationCreation)
                    PlatformOrganizationHeaderAction('\uF49A', stringResource(R.string.refresh_warehouse), !navBusy, model::refreshPlatformOrganizations)
                }
            },
        )
        val organizations = screen.entries
        // The branch order matters. Loading is checked first, so a list that is already present is
        // replaced by the spinner while it reloads.
        when {
            screen.loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = progressColor,
                    strokeWidth = 2.dp,
                )
            }
            // Null and empty entries share this branch but show different messages.
            organizations.isNullOrEmpty() -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Null means the list could not be obtained; an empty list means there are no
                // organizations.
                Text(
                    text = stringResource(
                        if (organizations == null) R.string.platform_organizations_unavailable
                        else R.string.platform_organizations_empty,
                    ),
                    color = text,
                    textAlign = TextAlign.Center,
                )
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are emitted through the LazyListScope extension below, keyed by
                // organization id.
                platformOrganizationsListContent(
                    screen = screen,
                    entries = organizations,
                    muted = muted,
                    card = card,
                    text = text,
                    dark = dark,
                    updatingId = updatingId,
                    model = model,
                )
            }
        }
    }

    // Drawn after the Column, so the dialog lies over the list. It appears whenever a creation
    // state exists.
    screen.create?.let { creation -> PlatformOrganizationCreationDialog(creation, dark, model) }
}

// One organization card: title, code or database line, activity toggle or progress indicator,
// and a settings hint.
@Composable
internal fun PlatformOrganizationRow(
    organization: PlatformOrganization,
    surface: Color,
    ink: Color,
    detail: Color,
    dark: Boolean,
    enabled: Boolean,
    updating: Boolean,
    open: () -> Unit,
    activeChanged: (Boolean) -> Unit,
) {
    // With a database name, the line uses the database string, which formats both code and
    // database; without one, it falls back to the code-only string.
    val secondary = organization.databaseName
        ?.let { database -> stringResource(R.string.platform_organization_database, organization.code, database) }
        ?: stringResource(R.string.platform_organization_code, organization.code)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 86.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(surface)
            .clickable(enabled = enabled, role = Role.Button, onClick = open)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                organization.title,
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
            Text(
                secondary,
                color = detail,
                fontSize = 13.sp,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
            Text(
                "Нажмите для настроек →",
                Modifier.padding(top = 4.dp),
                color = platformOrganizationTertiary(dark),
                fontSize = 12.sp,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
        }
        // While this row is updating, a fixed 59×39 dp box with a spinner takes the toggle's
        // place, so the toggle cannot be flipped again mid-save.
        if (updating) {
            Box(Modifier.size(width = 59.dp, height = 39.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(20.dp).semantics { contentDescription = "Сохранение" },
                    color = platformOrganizationActive,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // The toggle reports the new value through activeChanged; the row does not change
            // organization.active itself.
            MobileToggle(
                "Организация активна",
                organization.active,
                enabled,
                dark,
                platformOrganizationActive,
                activeChanged,
            )
        }
        // A trailing glyph in the tertiary color, drawn without any click handling of its own.
        ReportGlyph('\uf3d3', platformOrganizationTertiary(dark), 16, Modifier, false)
    }
}


// Editor screen: checks the editor state, handles back navigation and provides
// the text style for its content.
@Composable
private fun PlatformOrganizationEditorScreen(
    editor: PlatformOrganizationEditor,
    values: PaddingValues,
    model: SessionViewModel,
) {
    // The palette depends only on the current theme, and its colors are shared by all editor parts
    // below.
    val colors = TaskPalette(artDarkTheme())
    val accent = Color(0xFF007AFF)
    val focusManager = LocalFocusManager.current

    // Closing is ignored while a save is in progress.
    val close = remember(editor, model) {
        {
            if (!editor.saving) {
                model.closePlatformOrganizationEditor()
            }
        }
    }

    // Saving requires an idle, non-conflicting editor with a non-blank title. For example, a title
    // of "  " keeps the button disabled even when everything else is idle.
    val canSave = !editor.loading &&
        !editor.saving &&
        !editor.conflicting &&
        editor.title.isNotBlank()
    BackHandler(onBack = close)
    // Sets the font and zero letter spacing for every Text below that does not override them.
    ProvideTextStyle(
        TextStyle(
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
        ),
    ) {
        PlatformOrganizationEditorContent(
            colors,
            values,
            editor,
            close,
            model,
            canSave,
            focusManager,
            accent,
        )
    }
}

// Action of the platform organization editor: a save button while the editor is
// idle, or a small progress indicator while it loads or saves.
@Composable
private fun PlatformOrganizationEditorAction(
    editor: PlatformOrganizationEditor,
    enabled: Boolean,
    manager: FocusManager,
    model: SessionViewModel,
    color: Color
) {
    // If the editor is both loading and saving, the spinner is labeled as saving.
    if (editor.loading || editor.saving) {
        Box(
            Modifier.size(44.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(20.dp)
                    .semantics {
                        contentDescription =
                            if (editor.saving) "Сохранение" else "Загрузка"
                    },
                color = color,
                strokeWidth = 2.dp
            )
        }
    } else {
        Box(
            Modifier
                .heightIn(min = 44.dp)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = {
                        manager.clearFocus()
                        model.savePlatformOrganization()
                    }
                )
                .padding(horizontal = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Сохранить",
                color = color.copy(if (enabled) 1f else 0.45f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}


/**
 * Read-only code and database lines, then an editable title and activity toggle. Edits leave
 * through titleChanged and activeChanged, and enabled locks both controls at once.
 */
@Composable
private fun PlatformOrganizationEditorFields(
    editor: PlatformOrganizationEditor,
    palette: TaskPalette,
    enabled: Boolean,
    titleChanged: (String) -> Unit,
    activeChanged: (Boolean) -> Unit,
) {
    val original = editor.original
    // The placeholder colors have an alpha byte of 0x4C, which is about 30%.
    val placeholderColor = Color(if (palette.dark) 0x4CEBEBF5 else 0x4C3C3C43)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.card, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column {
            // The code and database come from editor.original and are shown as text only; they
            // cannot be edited here.
            Text("Код: ${original.code}", color = palette.muted, fontSize = 16.sp, lineHeight = 20.sp)
            original.databaseName?.let { Text("БД: $it", color = palette.muted, fontSize = 16.sp, lineHeight = 20.sp) }
        }
        // The field shows editor.title and reports each change through titleChanged, so the value
        // only updates when the state above changes.
        BasicTextField(
            value = editor.title,
            onValueChange = titleChanged,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(if (palette.dark) 0xFF2C2C2E else 0xFFF2F2F7), RoundedCornerShape(10.dp))
                .padding(12.dp)
                .semantics { contentDescription = "Название организации" },
            enabled = enabled,
            textStyle = TextStyle(color = palette.ink, fontSize = 16.sp, fontFamily = storefrontFont),
            singleLine = true,
            cursorBrush = SolidColor(Color(0xFF007AFF)),
            decorationBox = { input ->
                Box {
                    // Placeholder shown while the title is empty
                    if (editor.title.isEmpty()) {
                        Text("Название организации", color = placeholderColor, fontSize = 16.sp)
                    }
                    input()
                }
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Активна", color = palette.ink, fontSize = 16.sp)
            // The toggle reflects editor.active, the edited value, not the original organization's
            // flag.
            MobileToggle(
                title = "Активна",
                checked = editor.active,
                interactive = enabled,
                dark = palette.dark,
                active = platformOrganizationActive,
                update = activeChanged,
            )
        }
    }
}

// Settings editor: a row of group tabs above the fields of the selected group.
@Composable
private fun PlatformOrganizationSettingsEditor(
    organizationId: Long,
    snapshot: PlatformOrganizationSettings,
    edits: Map<String, String>,
    palette: TaskPalette,
    enabled: Boolean,
    onChange: (String, String) -> Unit
) {
    // Only groups with at least one visible field get a tab.
    val groups = snapshot.groups.filter { group ->
        group.fields.any { !it.type.equals("hidden", ignoreCase = true) }
    }
    // Returns without drawing anything when no group has a visible field.
    val firstGroup = groups.firstOrNull() ?: return
    // The tab choice survives recreation. It is keyed by organizationId, so opening another
    // organization starts again from null.
    var selectedGroupId by rememberSaveable(organizationId) { mutableStateOf<String?>(null) }
    // Falls back to the first group when nothing is chosen or the chosen group is gone. For
    // example, a saved id whose group now has only hidden fields selects groups[0].
    val selectedGroup = groups.firstOrNull { it.id == selectedGroupId } ?: firstGroup

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (group in groups) {
                val selected = selectedGroup.id == group.id
                // The selected tab is filled with blue and has white text; unselected tabs use a
                // neutral fill and blue text.
                val tabColor = if (selected) {
                    Color(0xFF4A90D9)
                } else if (palette.dark) {
                    Color(0xFF2C2C2E)
                } else {
                    Color(0xFFE5E5EA)
                }
                Box(
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(tabColor)
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { selectedGroupId = group.id }
                        )
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        group.label,
                        color = if (selected) Color.White else Color(0xFF4A90D9),
                        fontSize = 14.sp
                    )
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (field in selectedGroup.fields) {
                // Hidden fields are skipped here with the same case-insensitive test that filtered
                // the groups.
                if (field.type.equals("hidden", ignoreCase = true)) continue
                // Keying by field id keeps each card's composition state with its field when the
                // visible list changes.
                key(field.id) {
                    PlatformOrganizationSettingCard(
                        field,
                        edits[field.id] ?: field.value,
                        palette,
                        enabled,
                        { value -> onChange(field.id, value) }
                    )
                }
            }
        }
    }
}


/**
 * Chooses a control by field.type, compared exactly and case-sensitively. "bool" gets a toggle;
 * every other type gets a label and a text input, and "color" also gets a swatch.
 */
@Composable
internal fun PlatformOrganizationSettingCard(
    field: PlatformSettingField,
    value: String,
    palette: TaskPalette,
    enabled: Boolean,
    changed: (String) -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(palette.card, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        if (field.type == "bool") {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    field.label,
                    color = palette.ink,
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f)
                )
                // Boolean settings are stored as "1"/"0"; "true" is also accepted when reading
                MobileToggle(
                    field.label,
                    value == "1" || value.equals("true", ignoreCase = true),
                    enabled,
                    palette.dark,
                    platformOrganizationActive,
                    { checked -> changed(if (checked) "1" else "0") }
                )
            }
        } else {
            Text(
                field.label,
                color = palette.muted,
                fontSize = 13.sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The swatch previews the same text that the input edits, so it updates as the
                // user types.
                if (field.type == "color") PlatformOrganizationColorSwatch(value, palette)
                PlatformOrganizationSettingInput(
                    field,
                    value,
                    palette,
                    enabled,
                    Modifier.weight(1f),
                    changed
                )
            }
        }
    }
}

/**
 * A single-line text input for one setting. The keyboard type comes from the field type, and text
 * goes straight to onChange.
 */
@Composable
internal fun PlatformOrganizationSettingInput(
    field: PlatformSettingField,
    value: String,
    palette: TaskPalette,
    enabled: Boolean,
    modifier: Modifier,
    onChange: (String) -> Unit
) {
    // boolean holds whether the field type is "color". It turns off autocorrect and enables the
    // hex placeholder.
    val boolean = field.type == "color"
    val shape = RoundedCornerShape(10.dp)
    // "number" gets a decimal keyboard and "url" a URI keyboard; every other type uses plain text.
    val keyboardType = when (field.type) {
        "number" -> KeyboardType.Decimal
        "url" -> KeyboardType.Uri
        else -> KeyboardType.Text
    }
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        modifier = modifier
            .background(Color(if (palette.dark) 0xFF2C2C2E else 0xFFF2F2F7), shape)
            .padding(12.dp)
            .semantics { contentDescription = field.label },
        textStyle = TextStyle(
            color = palette.ink,
            fontFamily = storefrontFont,
            fontSize = 16.sp,
            lineHeight = 20.sp
        ),
        cursorBrush = SolidColor(Color(0xFF007AFF)),
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            autoCorrectEnabled = !boolean,
            imeAction = ImeAction.Done
        ),
        decorationBox = { textField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // Hex placeholder for empty color settings
                if (boolean && value.isEmpty()) {
                    Text(
                        "#RRGGBB",
                        color = platformOrganizationTertiary(palette.dark),
                        fontSize = 16.sp,
                        lineHeight = 20.sp
                    )
                }
                textField()
            }
        }
    )
}

/**
 * Shows the parsed color in a bordered 44 dp square, or a glyph on a transparent square when the
 * text is not a valid color.
 */
@Composable
internal fun PlatformOrganizationColorSwatch(value: String, palette: TaskPalette) {
    // Accepts RRGGBB or AARRGGBB, with or without a leading '#'
    val parsed = value.trim().removePrefix("#").let { hex ->
        when (hex.length) {
            6 -> "FF$hex"
            8 -> hex
            else -> null
        }?.toLongOrNull(16)?.let { Color(it) }
    }
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(parsed ?: Color.Transparent, shape)
            .border(1.dp, palette.border, shape),
        contentAlignment = Alignment.Center
    ) {
        // The glyph marks an empty or unparsable value.
        if (parsed == null) {
            ReportGlyph('\uF78E', platformOrganizationTertiary(palette.dark), 18, Modifier, false)
        }
    }
}

/**
 * In the light theme the tertiary gray carries an alpha byte of 0x4D, about 30%; in the dark theme
 * it is opaque.
 */
private fun platformOrganizationTertiary(dark: Boolean): Color =
    if (dark) Color(0xFF8E8E93) else Color(0x4D3C3C43)

/**
 * A single-line field whose label serves both as its accessibility description and as its
 * placeholder. The caller supplies the keyboard options and the accent cursor color.
 */
@Composable
internal fun PlatformCreationField(
    label: String,
    value: String,
    dark: Boolean,
    ink: Color,
    accent: Color,
    enabled: Boolean,
    keyboard: KeyboardOptions,
    onChange: (String) -> Unit,
) {
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(
            color = ink,
            fontSize = 16.sp,
            letterSpacing = 0.sp,
            lineHeight = 20.sp,
        ),
        keyboardOptions = keyboard,
        cursorBrush = SolidColor(accent),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .background(if (dark) Color.Black else Color.White, RoundedCornerShape(5.dp))
            .border(0.5.dp, ink.copy(alpha = 0.1f), RoundedCornerShape(5.dp))
            .padding(6.dp)
            .semantics { contentDescription = label },
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The label doubles as a placeholder while the field is empty.
                if (value.isEmpty()) {
                    Text(
                        text = label,
                        color = if (dark) Color(0x4CEBEBF5) else Color(0x4C3C3C43),
                        fontSize = 16.sp,
                        letterSpacing = 0.sp,
                        lineHeight = 20.sp,
                        maxLines = 1,
                    )
                }
                inner()
            }
        },
    )
}

/**
 * A text button whose modifier comes from the caller, so the caller decides its width. A disabled
 * button shows its tint at 45% alpha.
 */
@Composable
internal fun PlatformCreationAction(
    label: String,
    modifier: Modifier,
    tint: Color,
    enabled: Boolean,
    action: () -> Unit,
) {
    Box(
        modifier = modifier
            .heightIn(min = 45.dp)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = action,
            )
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        CulinaryAlertText(
            label,
            tint.copy(alpha = if (enabled) 1f else 0.45f),
            17,
            22,
            0.0,
        )
    }
}

/** A header button of the organizations list: its glyph, read out by its label. */
@Composable
private fun PlatformOrganizationHeaderAction(symbol: Char, label: String, enabled: Boolean, action: () -> Unit) {
    // A disabled action dims its glyph to 45% alpha and keeps a 44 dp circular touch area.
    val accent = if (artDarkTheme()) Color(0xFF96BFE9) else Color(0xFF4A90D9)
    Box(
        Modifier.size(44.dp).clip(CircleShape).clickable(enabled = enabled, role = Role.Button, onClick = action).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { ReportGlyph(symbol, accent.copy(alpha = if (enabled) 1f else 0.45f), 20) }
}

/** The organization rows, one per entry, keyed by id. */
private fun LazyListScope.platformOrganizationsListContent(
    screen: SessionScreen.PlatformOrganizations,
    entries: List<PlatformOrganization>,
    muted: Color,
    card: Color,
    text: Color,
    dark: Boolean,
    updatingId: Long?,
    model: SessionViewModel,
) {
    // The row content is built once per call from the entries and the shared colors, and every
    // lazy item reuses it.
    val row = PlatformOrganizationItemContent(entries, card, text, muted, dark, updatingId, model)
    // Called directly: a class can't stand in for a composable function type (Compose adds its own
    // parameters to the type, not to the class's invoke).
    items(
        entries.size,
        key = PlatformOrganizationItemKey({ it.id }, entries),
        contentType = PlatformOrganizationItemContentType({ "organization" }, entries),
    ) { index -> row.invoke(this, index) }
}

/** The new-organization dialog: code, name and database, created through the model. */
@Composable
private fun PlatformOrganizationCreationDialog(creation: PlatformOrganizationCreation, dark: Boolean, model: SessionViewModel) {
    val accent = Color(0xFF007AFF)
    val ink = if (dark) Color.White else Color.Black
    val divider = ink.copy(alpha = 0.15f)
    // The same dismiss lambda serves tapping outside the dialog and the dialog's own cancel path;
    // it is remembered per model.
    val dismiss = remember(model) { { model.closePlatformOrganizationCreation() } }
    // The dialog's controls are enabled only while the creation is not saving.
    val content = PlatformOrganizationCreationDialogContent(creation, dark, accent, !creation.saving, model, dismiss)
    Dialog(onDismissRequest = dismiss) {
        Column(Modifier.widthIn(max = 320.dp).background(if (dark) Color(0xFF1C1C1E) else Color(0xFFF2F2F7), RoundedCornerShape(14.dp))) {
            // The content receives the Column scope plus the ink and divider colors computed
            // above.
            content.invoke(this, ink, divider)
        }
    }
}

/** The organization editor: its name and activity, then its settings groups, saved from the top bar. */
@Composable
private fun PlatformOrganizationEditorContent(
    colors: TaskPalette,
    values: PaddingValues,
    editor: PlatformOrganizationEditor,
    close: () -> Unit,
    model: SessionViewModel,
    canSave: Boolean,
    focusManager: FocusManager,
    accent: Color,
) {
    // Title and activity are editable unless the editor is loading or saving. A conflict does not
    // lock them; it only locks the settings below.
    val editable = !editor.loading && !editor.saving
    Column(Modifier.fillMaxSize().background(colors.page).padding(values)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The close button is disabled while saving, on top of the saving check inside close
            // itself.
            Box(Modifier.heightIn(min = 44.dp).clickable(enabled = !editor.saving, role = Role.Button, onClick = close).padding(horizontal = 3.dp), contentAlignment = Alignment.Center) {
                Text("Закрыть", color = accent, fontSize = 14.sp)
            }
            // The bar shows the original title, so it does not change while the name field is
            // edited.
            Text(editor.original.title, Modifier.weight(1f).padding(horizontal = 8.dp), color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1)
            PlatformOrganizationEditorAction(editor, canSave, focusManager, model, accent)
        }
        // weight(1f) comes before verticalScroll, so only the body below the fixed top bar
        // scrolls.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            editor.error?.let { Text(it, color = Color(0xFFFF3B30), fontSize = 13.sp) }
            // The setter objects are remembered per model, so their identity stays the same across
            // recompositions.
            PlatformOrganizationEditorFields(editor, colors, editable, remember(model) { PlatformOrganizationTitleSetter(model) }, remember(model) { PlatformOrganizationActiveSetter(model) })
            val snapshot = editor.snapshot
            // The settings appear once a snapshot exists. Without one, a spinner shows during
            // loading, and otherwise a button retries the load.
            when {
                snapshot != null -> PlatformOrganizationSettingsEditor(editor.original.id, snapshot, editor.settings, colors, editable && !editor.conflicting, remember(model) { PlatformOrganizationSettingSetter(model) })
                editor.loading -> CircularProgressIndicator(Modifier.size(24.dp), color = accent, strokeWidth = 2.dp)
                else -> TextButton(onClick = remember(model) { PlatformOrganizationEditorReloader(model) }) { Text("Повторить загрузку") }
            }
            // On a conflict the settings stay locked, and this extra button reloads the editor
            // from the model.
            if (editor.conflicting) TextButton(onClick = remember(model) { PlatformOrganizationEditorReloader(model) }) { Text("Загрузить заново") }
        }
    }
}
