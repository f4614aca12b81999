/*
 * Lets an organization admin manage emergency broadcasts. EmergencyAdministrationScreen keeps the
 * list, loading, error, writing and open-panel state, all remembered per session, and shows at
 * most one dialog, chosen by the panel value. Dialogs open through show, which clears the last
 * error. Every change runs through write, which blocks a second change while one runs and, on
 * success, closes the panel and reloads the list through reload. EmergencyReadersDialog loads its
 * readers on its own and retries on request.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Emergency broadcasts of the organization (Home tile "Экстренное"): the list with each one's
 * state and read count, sending a new one, and per broadcast editing, turning it off or on again,
 * deleting, and who read it. Everything goes over the account socket (EmergencyAdministration).
 */
@Composable
fun EmergencyAdministrationScreen(screen: SessionScreen.EmergencyAdmin, insets: PaddingValues, model: SessionViewModel) {
    val session = screen.home.session
    val dark = artDarkTheme()
    val palette = TaskPalette(dark)
    val scope = rememberCoroutineScope()
    // All screen state is keyed by session, so another session starts with an empty list and
    // loading true.
    val entries = remember(session) { mutableStateOf<List<EmergencyAdminEntry>>(emptyList()) }
    // Starts true, so the spinner shows and the new-broadcast button is disabled from the first
    // frame.
    val loading = remember(session) { mutableStateOf(true) }
    val error = remember(session) { mutableStateOf<String?>(null) }
    val panel = remember(session) { mutableStateOf<EmergencyAdminPanel?>(null) }
    val writing = remember(session) { mutableStateOf(false) }
    // Runs when the screen enters and again when the session changes; leaving the screen cancels
    // it.
    LaunchedEffect(session) { reloadEntriesFirst(session, model, error, loading, entries) }
    BackHandler(onBack = model::closeEmergencyAdministration)
    Column(Modifier.fillMaxSize().background(palette.page).padding(insets)) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            // The header count is the size of the last loaded list.
            NoSalesReportHeader("Экстренные рассылки", '\uF4C9', entries.value.size.toString(), model::closeEmergencyAdministration, null, font = storefrontFont)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Editor(null) means a new broadcast; the button is disabled while any load or change
            // runs.
            TextButton(onClick = { show(error, panel, EmergencyAdminPanel.Editor(null)) }, enabled = !writing.value && !loading.value) { Text("+ Новая рассылка") }
            // One spinner covers both loading and writing.
            if (loading.value || writing.value) CircularProgressIndicator(Modifier.padding(start = 8.dp).heightIn(max = 20.dp), strokeWidth = 2.dp)
        }
        error.value?.let { message ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(message, Modifier.weight(1f), color = emergencyRed, fontSize = 14.sp)
                // Retry runs the same first load in the composition's scope.
                TextButton(onClick = { scope.launch { reloadEntriesFirst(session, model, error, loading, entries) } }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-1`)
            }
        }
        val items = entries.value
        // Built once per composition from the current list, then called for each index inside the
        // list scope.
        val row = EmergencyAdminScreenItemContent(items, dark, palette, error, panel, writing, loading, scope, model, session, entries)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by broadcast id, so row state follows the broadcast when the list
            // changes. Duplicate ids in one list make LazyColumn throw.
            items(items.size, key = { items[it].id }) { index -> row(this, index) }
        }
    }
    // A single panel value means at most one dialog at a time; null shows none.
    when (val open = panel.value) {
        null -> Unit
        is EmergencyAdminPanel.Editor -> EmergencyEditorDialog(open, writing, error, panel, loading, scope, model, session, entries)
        is EmergencyAdminPanel.Menu -> AlertDialog(
            onDismissRequest = { panel.value = null },
            confirmButton = { TextButton(onClick = { panel.value = null }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-5`) },
            title = { Text(open.entry.title) },
            text = {
                Column {
                    // Each action replaces the Menu panel, so the menu closes as the next dialog
                    // opens.
                    TextButton(onClick = { show(error, panel, EmergencyAdminPanel.Editor(open.entry)) }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-2`)
                    TextButton(onClick = { show(error, panel, EmergencyAdminPanel.Readers(open.entry)) }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-3`)
                    TextButton(onClick = { show(error, panel, EmergencyAdminPanel.Delete(open.entry)) }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-4`)
                }
            },
        )
        is EmergencyAdminPanel.Delete -> AlertDialog(
            onDismissRequest = { panel.value = null },
            confirmButton = {
                TextButton(onClick = { write(scope, writing, loading, error, model, session, panel, entries, "Не удалось удалить рассылку") { it.deleteEntry(open) } }, enabled = !writing.value, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-6`)
            },
            dismissButton = { TextButton(onClick = { panel.value = null }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-7`) },
            title = ComposableSingletonsEmergencyAdministrationScreen.`lambda-8`,
            text = { Text(open.entry.title) },
        )
        is EmergencyAdminPanel.Readers -> EmergencyReadersDialog(open.entry, screen.home, model, palette, panel)
    }
}

/** Opens [next] over the list, clearing the last error. */
internal fun show(error: MutableState<String?>, panel: MutableState<EmergencyAdminPanel?>, next: EmergencyAdminPanel) {
    // Clearing first keeps a failure from the last action out of the new dialog.
    error.value = null
    panel.value = next
}

/** Runs one change; on success the panel closes and the list is read again, else [failure] shows. */
internal fun write(
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    model: SessionViewModel,
    session: Session,
    panel: MutableState<EmergencyAdminPanel?>,
    entries: MutableState<List<EmergencyAdminEntry>>,
    failure: String,
    change: suspend (EmergencyAdministration) -> Boolean,
) {
    // A second tap while a change runs does nothing.
    if (writing.value) return
    // If the session has no administration, the failure shows at once and nothing is launched.
    val administration = model.emergencyAdministration(session) ?: run {
        error.value = failure
        return
    }
    // Set before launching, so the buttons disable before the change starts.
    writing.value = true
    error.value = null
    scope.launch {
        // finally clears writing even when change throws; a throw then skips both branches below.
        val done = try {
            change(administration)
        } finally {
            writing.value = false
        }
        // The panel closes before the reload, which then shows the list the server now returns.
        if (done) {
            panel.value = null
            reload(session, model, error, loading, entries)
        } else {
            // The panel stays open, so the user can retry from the same dialog.
            error.value = failure
        }
    }
}

/** Reads the broadcast list; a failure keeps the shown list and sets the error. */
internal suspend fun reload(
    session: Session,
    model: SessionViewModel,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    entries: MutableState<List<EmergencyAdminEntry>>,
) {
    // Clearing the old error keeps it from showing while the retry loads.
    loading.value = true
    error.value = null
    // Null both when the session has no administration and when list() returns null.
    val list = model.emergencyAdministration(session)?.list()
    loading.value = false
    // A failed reload keeps the last list, so a deleted broadcast can stay visible until a later
    // load succeeds.
    if (list == null) error.value = "Не удалось загрузить рассылки" else entries.value = list
}

/**
 * Passes its arguments unchanged to EmergencyAdminCardContent.
 */
@Composable
internal fun EmergencyAdminEntryContent(
    entry: EmergencyAdminEntry,
    dark: Boolean,
    palette: TaskPalette,
    errorState: MutableState<String?>,
    panelState: MutableState<EmergencyAdminPanel?>,
    writingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    model: SessionViewModel,
    session: Session,
    entriesState: MutableState<List<EmergencyAdminEntry>>,
) = EmergencyAdminCardContent(entry, dark, palette, errorState, panelState, writingState, loadingState, coroutineScope, model, session, entriesState)

/** One broadcast: title, message, sender and time, its on/off switch, read count and menu. */
@Composable
internal fun EmergencyAdministrationCard(
    entry: EmergencyAdminEntry,
    dark: Boolean,
    palette: TaskPalette,
    enabled: Boolean,
    menu: () -> Unit,
    readers: () -> Unit,
    toggle: () -> Unit,
) {
    // The whole card opens the menu. enabled false turns that click off, along with the read-count
    // click, and the same flag goes to the switch.
    Column(
        Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(16.dp)).clickable(enabled = enabled, role = Role.Button, onClick = menu).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(entry.title, Modifier.weight(1f), color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The switch shows entry.active and calls toggle.
            MobileToggle(entry.title, entry.active, enabled, dark, emergencyGreen) { toggle() }
        }
        Text(entry.message, color = palette.ink, fontSize = 14.sp)
        // A blank sender or time is dropped, so no stray separator shows; if both are blank the
        // text is empty.
        Text(listOf(entry.sender, entry.createdAt).filter(String::isNotBlank).joinToString(" · "), color = palette.muted, fontSize = 12.sp)
        // This is a separate click target that opens the readers; it is red only while the
        // broadcast is active.
        Text(
            "Прочитали: ${entry.readCount}",
            Modifier.clickable(enabled = enabled, role = Role.Button, onClick = readers).padding(vertical = 4.dp),
            color = if (entry.active) emergencyRed else palette.muted,
            fontSize = 13.sp,
        )
    }
}

/** One reader of a broadcast: name and time read. */
@Composable
internal fun EmergencyReaderRow(reader: EmergencyReader, home: SessionScreen.Home, model: SessionViewModel, palette: TaskPalette) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank name falls back to the reader's id.
        Text(reader.name.ifBlank { reader.id }, Modifier.weight(1f), color = palette.ink, fontSize = 15.sp)
        // readAt is shown as received, with no formatting.
        Text(reader.readAt, color = palette.muted, fontSize = 13.sp)
    }
}

/**
 * Serves both a new broadcast (entry null) and editing an existing one. Saving needs a non-blank
 * title and message, and tapping outside is ignored while a save runs.
 */
@Composable
private fun EmergencyEditorDialog(
    open: EmergencyAdminPanel.Editor,
    writing: MutableState<Boolean>,
    error: MutableState<String?>,
    panel: MutableState<EmergencyAdminPanel?>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    model: SessionViewModel,
    session: Session,
    entries: MutableState<List<EmergencyAdminEntry>>,
) {
    // Keyed by the panel, so editing another broadcast starts from that broadcast's own text, and
    // a new broadcast starts empty.
    val title = remember(open) { mutableStateOf(open.entry?.title.orEmpty()) }
    val message = remember(open) { mutableStateOf(open.entry?.message.orEmpty()) }
    AlertDialog(
        onDismissRequest = { if (!writing.value) panel.value = null },
        confirmButton = {
            TextButton(
                onClick = { write(scope, writing, loading, error, model, session, panel, entries, "Не удалось сохранить рассылку") { it.saveFromPanel(open, title.value, message.value) } },
                enabled = !writing.value && title.value.isNotBlank() && message.value.isNotBlank(),
            ) { Text(if (open.entry == null) "Отправить" else "Сохранить") }
        },
        dismissButton = { TextButton(onClick = { panel.value = null }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-7`) },
        title = { Text(if (open.entry == null) "Новая рассылка" else "Рассылка") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both fields lock while a save runs.
                OutlinedTextField(title.value, { title.value = it }, label = { Text("Заголовок") }, singleLine = true, enabled = !writing.value)
                OutlinedTextField(message.value, { message.value = it }, label = { Text("Сообщение") }, minLines = 3, enabled = !writing.value)
                // write keeps this dialog open on failure, so its error shows here.
                error.value?.let { Text(it, color = emergencyRed, fontSize = 13.sp) }
            }
        },
    )
}

@Composable
private fun EmergencyReadersDialog(
    entry: EmergencyAdminEntry,
    home: SessionScreen.Home,
    model: SessionViewModel,
    palette: TaskPalette,
    panel: MutableState<EmergencyAdminPanel?>,
) {
    // Keyed by entry id, so opening another broadcast starts with no list and zero attempts.
    val readers = remember(entry.id) { mutableStateOf<List<EmergencyReader>?>(null) }
    val failed = remember(entry.id) { mutableStateOf(false) }
    val attempt = remember(entry.id) { mutableStateOf(0) }
    // Bumping attempt restarts the load. A first failure leaves readers null and failed true; the
    // retry sets attempt to 1, failed goes false, and the spinner shows until the result arrives.
    LaunchedEffect(entry.id, attempt.value) {
        failed.value = false
        val loaded = model.emergencyAdministration(home.session)?.readers(entry.id)
        // A failed load keeps an earlier list instead of clearing it.
        readers.value = loaded ?: readers.value
        failed.value = loaded == null
    }
    AlertDialog(
        onDismissRequest = { panel.value = null },
        confirmButton = { TextButton(onClick = { panel.value = null }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-7`) },
        title = { Text("Кто прочитал") },
        text = {
            val list = readers.value
            when {
                // Checked first, so the retry button shows even when an earlier list is kept.
                failed.value -> TextButton(onClick = { attempt.value += 1 }, content = ComposableSingletonsEmergencyAdministrationScreen.`lambda-9`)
                // Null until the first successful load.
                list == null -> CircularProgressIndicator()
                list.isEmpty() -> Text("Пока никто не прочитал", color = palette.muted)
                else -> {
                    val row = EmergencyAdminSheetItemContent(list, home, model, palette)
                    // The max height bounds the list inside the dialog.
                    LazyColumn(Modifier.heightIn(max = 400.dp)) { items(list.size) { index -> row(this, index) } }
                }
            }
        },
    )
}
