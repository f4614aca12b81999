/*
 * Shows the platform organizations list and, when an editor state is passed in, replaces the whole
 * screen with an editor for one organization. Both composables hold no state of their own. Lists,
 * flags and errors come in as parameters from SessionViewModel, and every user action is sent to a
 * model method, so results only appear when the caller recomposes with new values. The list screen
 * picks a loading, empty or filled body under a bottom bar. The editor shows fields, an error or
 * conflict message, and the settings once a snapshot exists. Back presses close the editor first,
 * then the list.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Entry point for the organizations section. A non-null editor means one organization is open, and
 * that takes over the whole screen.
 */
@Composable
fun PlatformOrganizationsScreen(
    model: SessionViewModel,
    organizations: List<PlatformOrganization>,
    isSyncing: Boolean,
    error: String?,
    editor: PlatformOrganizationEditor?,
) {
    // Back closes one layer at a time: with an editor open it closes only the editor, otherwise it
    // leaves the organizations section. The editor screen registers its own handler later in
    // composition with the same effect, so that handler takes precedence while editing.
    BackHandler { if (editor == null) model.closePlatformOrganizations() else model.closePlatformOrganizationEditor() }

    if (editor != null) {
        // The early return below removes the Scaffold and list from composition while editing.
        // Anything the list remembers, such as its scroll position, starts fresh when the editor
        // closes.
        PlatformOrganizationEditorScreen(
            editor = editor,
            onBack = model::closePlatformOrganizationEditor,
            model = model,
        )
        return
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopHeader(
                title = "Организации",
                icon = NavigationIcons.ArrowLeft,
                modifier = Modifier.testTag(Testing.PLATFORM_ORGANIZATIONS_SCREEN),
                onPrimaryAction = model::closePlatformOrganizations,
                secondaryIcon = NavigationIcons.Filter,
                onSecondaryAction = null,
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
                // Only the bottom safe-drawing inset is applied, so the bar clears the gesture or
                // navigation area. Each of the three items takes weight 1f and gets an equal share
                // of the width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Leaves the organizations section and asks the model to open the user's own
                    // reports in the same call.
                    NavigationBarItem(
                        modifier = Modifier.weight(1f),
                        selected = false,
                        onClick = { model.closePlatformOrganizations(openOwnReports = true) },
                        icon = {
                            Icon(
                                NavigationIcons.Reports,
                                contentDescription = "Отчёты",
                                modifier = Modifier.size(NavigationStyle.IconSize),
                            )
                        },
                        label = {
                            Text(
                                "Отчёты",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = NavigationStyle.LabelSize,
                                lineHeight = NavigationStyle.LabelLineHeight,
                            )
                        },
                    )
                    // Disabled while a sync runs, so no second refresh can start from here until
                    // isSyncing turns false. The icon is swapped for a spinner of the same size,
                    // so the bar does not shift.
                    NavigationBarItem(
                        modifier = Modifier.weight(1f),
                        selected = false,
                        onClick = { model.refreshPlatformOrganizations() },
                        enabled = !isSyncing,
                        icon = {
                            if (isSyncing) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(NavigationStyle.IconSize),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Icon(
                                    NavigationIcons.Refresh,
                                    contentDescription = "Обновить",
                                    modifier = Modifier.size(NavigationStyle.IconSize),
                                )
                            }
                        },
                        label = {
                            Text(
                                "Обновить",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = NavigationStyle.LabelSize,
                                lineHeight = NavigationStyle.LabelLineHeight,
                            )
                        },
                    )
                    // Marks the current section; selected with a no-op click, so tapping it does
                    // nothing.
                    NavigationBarItem(
                        modifier = Modifier.weight(1f),
                        selected = true,
                        onClick = {},
                        icon = {
                            Icon(
                                NavigationIcons.Organization,
                                contentDescription = "Организации",
                                modifier = Modifier.size(NavigationStyle.IconSize),
                            )
                        },
                        label = {
                            Text(
                                "Организации",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontSize = NavigationStyle.LabelSize,
                                lineHeight = NavigationStyle.LabelLineHeight,
                            )
                        },
                    )
                }
            }
        },
        snackbarHost = {
            error?.let {
                // The error appears in the snackbar slot as a plain Surface, not a timed Snackbar.
                // It stays visible for as long as the caller passes a non-null error.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp)
                        .testTag(Testing.PLATFORM_ORGANIZATIONS_ERROR),
                    color = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Decorative icon with no content description; screen readers read only
                        // the message text.
                        Icon(
                            NavigationIcons.Error,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                        )
                        // weight(1f) gives the text the width left after the icon, so long
                        // messages wrap instead of pushing the icon out.
                        Text(
                            text = it,
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 10.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        },
    ) { values ->
        LazyColumn(
            contentPadding = PaddingValues(
                start = 12.dp,
                top = values.calculateTopPadding() + 10.dp,
                end = 12.dp,
                bottom = values.calculateBottomPadding() + 18.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Branch order matters. With isSyncing true and 0 organizations the spinner shows.
            // With isSyncing true and 3 organizations the list of 3 stays, and only the bottom-bar
            // spinner signals the sync. With isSyncing false and 0 organizations the empty state
            // shows.
            when {
                isSyncing && organizations.isEmpty() -> {
                    item {
                        // Full-width box pushed 80dp down, so the spinner sits roughly where the
                        // first rows would appear.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 80.dp)
                                .testTag(Testing.PLATFORM_ORGANIZATIONS_LOADING),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                color = MaterialTheme.colorScheme.primary,
                                strokeWidth = 3.dp,
                            )
                        }
                    }
                }
                // Reached only when not syncing. An empty list after a failed refresh also lands
                // here, with the error surface shown as well.
                organizations.isEmpty() -> {
                    item {
                        // The empty-state column is tagged for tests and suggests refreshing,
                        // which the bottom bar's refresh item performs.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 72.dp)
                                .testTag(Testing.PLATFORM_ORGANIZATIONS_EMPTY),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(
                                NavigationIcons.Organization,
                                contentDescription = null,
                                modifier = Modifier.size(44.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = "Организаций пока нет",
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = "Обновите список, когда организации появятся.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                else -> {
                    // Keying by id lets rows keep their identity when a refresh reorders the list.
                    // Lazy lists reject duplicate keys, so ids must be unique within the list.
                    items(organizations, key = { it.id }) { org ->
                        OrganizationRow(
                            organization = org,
                            opening = false,
                            enabled = editor == null,
                            onClick = { model.openPlatformOrganization(org.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Editor for one organization. It reads everything from the editor state and routes edits, saving
 * and reloading through the model. onBack is supplied by the caller and used for both the system
 * back gesture and the header's back action.
 */
@Composable
fun PlatformOrganizationEditorScreen(
    editor: PlatformOrganizationEditor,
    onBack: () -> Unit,
    model: SessionViewModel,
) {
    // Takes priority over the list screen's handler while this screen is composed.
    BackHandler { onBack() }
    // The focus manager is captured here so the save click can clear focus outside composition.
    val manager = LocalFocusManager.current
    val palette = LocalTaskPalette.current
    val accentColor = palette.accent
    // Saving needs a loaded snapshot; before it arrives only the name and active fields and any
    // message are shown.
    val hasSnapshot = editor.snapshot != null

    // The background is applied before the scaffold padding, so the page color also fills the
    // inset areas around the content.
    Scaffold { values ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.page)
                .padding(values),
        ) {
            Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                // The header's second callback jumps straight to the user's own reports, leaving
                // both the editor and the organizations section.
                NoSalesReportHeader(
                    editor.original.title,
                    '\uf43c',
                    null,
                    onBack,
                    { model.closePlatformOrganizations(openOwnReports = true) },
                    font = storefrontFont,
                    actions = {
                        TextButton(
                            onClick = {
                                manager.clearFocus()
                                model.savePlatformOrganization()
                            },
                            enabled = hasSnapshot && !editor.saving && !editor.loading,
                        ) {
                            // The save button first clears focus, which closes the keyboard. It is
                            // enabled only when a snapshot exists and no save or load is running.
                            Text("Сохранить", color = accentColor)
                        }
                    },
                )
            }
            // weight(1f) gives this column the height left under the fixed header, so only the
            // body scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The same enabled rule as the other inputs: fields lock while saving or loading,
                // so values cannot change during a request.
                PlatformOrganizationEditorFields(
                    editor,
                    palette,
                    !editor.saving && !editor.loading,
                    model::updatePlatformOrganizationName,
                    model::updatePlatformOrganizationActive,
                )
                // A conflicting edit without an explicit error still shows a reload hint.
                val message = editor.error
                    ?: if (editor.conflicting) "Организация изменилась. Обновите данные." else null
                // Worked cases: error "x" with no conflict shows only "x". Error null with a
                // conflict shows the reload hint and the button. Error "x" with a conflict shows
                // "x" and the button.
                if (message != null) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A polite live region makes screen readers announce the message when it
                        // appears or changes, without interrupting current speech.
                        Text(
                            message,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = palette.muted,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                        // Reload is offered only for a conflict, and it is blocked while a load or
                        // save is in progress.
                        if (editor.conflicting) {
                            TextButton(
                                onClick = model::reloadPlatformOrganization,
                                enabled = !editor.loading && !editor.saving,
                            ) {
                                Text("Обновить данные", color = accentColor)
                            }
                        }
                    }
                }
                // Settings render only once a snapshot has loaded. They are bound to the original
                // organization's id and share the same lock during save or load.
                editor.snapshot?.let { snapshot ->
                    PlatformOrganizationSettingsEditor(
                        editor.original.id,
                        snapshot,
                        editor.settings,
                        palette,
                        !editor.saving && !editor.loading,
                        model::updatePlatformOrganizationSetting,
                    )
                }
            }
        }
    }
}
