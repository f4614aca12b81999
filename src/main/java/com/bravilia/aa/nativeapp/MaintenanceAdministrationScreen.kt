/*
 * Renders the administration screen from a SessionScreen.MaintenanceAdmin state and sends every
 * user action to SessionViewModel callbacks. The only local state is a pending toggle value and
 * the alert it produces. Sections appear by profile flags: the own-role block when screen.ownRole
 * is set, the organizations link for platform roots, the role-permissions link for allowed
 * profiles, and the technical works card for organization roots. A toggle stores the desired value
 * and then calls saveMaintenance. A LaunchedEffect watching saving, active and failed turns the
 * settled save into a single alert.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Administration screen: current role, own-role permissions, platform organizations, role permissions
 *  and technical works control. */
@Composable
fun MaintenanceAdministrationScreen(screen: SessionScreen.MaintenanceAdmin, insets: PaddingValues, model: SessionViewModel) {
    val session = screen.home.session
    val dark = artDarkTheme()
    val palette = TaskPalette(dark)
    val focusManager = LocalFocusManager.current
    // Outcome of the last toggle, shown as an alert once the save has settled.
    val pendingEnabled = remember(session) { mutableStateOf<Boolean?>(null) }
    // Holds the alert to show, and no dialog is drawn while it is null. Both states are keyed on
    // session, so a new session drops any pending toggle and any open alert.
    val result = remember(session) { mutableStateOf<MaintenanceResult?>(null) }
    // Reruns whenever saving, active or failed changes, and settles only once a toggle is pending
    // and no save is running. For example, toggling on sets pending to true. While saving is true
    // nothing happens. When saving becomes false and active is true, the Enabled alert shows and
    // pending clears. If saving is false, failed is false and active still differs from the
    // desired value, pending stays set and the effect waits for the next change.
    LaunchedEffect(screen.saving, screen.active, screen.failed) {
        val desired = pendingEnabled.value
        if (desired != null && !screen.saving) {
            if (screen.failed || screen.active == desired) {
                pendingEnabled.value = null
                // Failure wins over the desired value. Otherwise takeIf gives Enabled when desired
                // is true, and null when it is false, so the elvis falls back to Disabled.
                result.value = if (screen.failed) MaintenanceResult.Failed else MaintenanceResult.Enabled.takeIf { desired } ?: MaintenanceResult.Disabled
            }
        }
    }
    // System back closes the screen through the same callback as the header's close action.
    BackHandler(onBack = model::closeMaintenanceAdministration)
    ProvideTextStyle(TextStyle(fontFamily = storefrontFont, letterSpacing = 0.sp)) {
        Column(Modifier.fillMaxSize().background(palette.page).padding(insets)) {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // The header receives both the close callback and the reload callback, so
                // reloading re-fetches the whole administration state.
                NoSalesReportHeader("Администрирование", '\uf7d1', null, model::closeMaintenanceAdministration, model::reloadMaintenanceAdministration, font = storefrontFont)
            }
            // weight(1f) gives this scrolling column all the height left below the header, so only
            // the sections scroll and the header stays fixed.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                MaintenanceRoleCard(session.profile.role, dark)
                val ownRole = screen.ownRole
                if (ownRole != null) {
                    // Own-role controls are disabled while offline or while a maintenance save is
                    // running.
                    OwnRoleAdministration(
                        selection = ownRole,
                        enabled = !screen.home.offline && !screen.saving,
                        chooseRole = model::chooseOwnRole,
                        chooseStore = model::chooseOwnStore,
                        apply = model::applyOwnRole,
                        reset = model::resetOwnRole,
                        retryStores = model::reloadOwnRoleStores,
                    )
                }
                if (session.profile.isPlatformRoot) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        MaintenanceSectionTitle("Платформа", palette.ink)
                        MaintenanceOrganizationsCard(palette, model::openPlatformOrganizations)
                    }
                }
                // Per-role permission settings.
                if (session.profile.canOpenRolePermissions) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        MaintenanceSectionTitle("Управление правами", palette.ink)
                        MaintenanceRolePermissionsCard(palette, model::openRolePermissions)
                    }
                }
                // Technical works control for organization roots; an own-role save also counts as saving.
                if (session.profile.isOrganizationRoot) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        MaintenanceSectionTitle("Технические работы", palette.ink)
                        MaintenanceControlCard(
                            screen.copy(saving = screen.saving || screen.ownRole?.saving == true),
                            palette,
                            model::setMaintenanceDraft,
                            model::reloadMaintenanceAdministration,
                            { value ->
                                focusManager.clearFocus()
                                // Pending is recorded before the save call, so the effect that
                                // reruns on the saving change already sees the desired value.
                                // Focus is cleared first so the message field loses focus before
                                // the save starts.
                                pendingEnabled.value = value
                                model.saveMaintenance(value)
                            },
                        )
                    }
                }
            }
        }
    }
    // Both dismissing and pressing OK clear result, which removes the dialog. When outcome.message
    // is null, the text slot gets null and the dialog shows only the title.
    result.value?.let { outcome ->
        AlertDialog(
            onDismissRequest = { result.value = null },
            confirmButton = { TextButton(onClick = { result.value = null }, content = okButtonLambda) },
            title = { Text(outcome.title) },
            text = outcome.message?.let { { Text(it) } },
        )
    }
}

/**
 * Serves as both the visible placeholder and the accessibility description of the message field.
 */
private const val maintenanceMessageHint = "Текст для пользователей (необязательно)"
private val maintenanceAccent = Color(0xFF38BDF8)

/** Section heading, marked as a heading for accessibility. */
@Composable
private fun MaintenanceSectionTitle(title: String, ink: Color) {
    Text(
        title,
        modifier = Modifier.padding(start = 4.dp).semantics { heading() },
        color = ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.3).sp,
    )
}

/**
 * Red gradient card that shows the current role. In dark theme both gradient colors drop to 0.7
 * alpha, and in light theme they stay opaque. A ROOT badge is added on the right only for the root
 * role.
 */
@Composable
private fun MaintenanceRoleCard(role: String, dark: Boolean) {
    val shape = RoundedCornerShape(20.dp)
    val gradient = Brush.linearGradient(listOf(Color(0xFFEF4444).copy(if (dark) 0.7f else 1f), Color(0xFFDC2626).copy(if (dark) 0.7f else 1f)))
    Row(Modifier.fillMaxWidth().shadow(8.dp, shape, spotColor = Color(0xFFEF4444).copy(0.3f)).background(gradient, shape).padding(20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(48.dp).background(Color.White.copy(0.2f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) { ReportGlyph('\uf7d1', Color.White, 24, scaleWithText = false) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Текущая роль", color = Color.White.copy(0.75f), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // Localized role label when known, otherwise the raw role key.
            val roleLabel = homeRole(role)?.let { stringResource(it) } ?: role
            Text(roleLabel, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)
        }
        // The badge checks the raw role key, not the localized label, so it shows whenever the key
        // is exactly "root".
        if (role == "root") Row(Modifier.background(Color.White.copy(0.2f), CircleShape).padding(horizontal = 10.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            ReportGlyph('\uf5cc', Color.White.copy(0.9f), 14, scaleWithText = false)
            Text("ROOT", color = Color.White.copy(0.9f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        }
    }
}

/** Clickable card with an icon, title and chevron that opens the platform organizations list. */
@Composable
private fun MaintenanceOrganizationsCard(palette: TaskPalette, open: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // clip comes before clickable so the press ripple stays inside the rounded shape.
    Row(Modifier.fillMaxWidth().clip(shape).background(palette.card).clickable(role = Role.Button, onClick = open).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        ReportGlyph('\uf8b5', Color(0xFF2563EB), 24, scaleWithText = false)
        Text(stringResource(R.string.platform_organizations), Modifier.weight(1f), color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        ReportGlyph('\uf3d3', if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43), 24, scaleWithText = false)
    }
}

/** Clickable card that opens the role permission settings. */
@Composable
private fun MaintenanceRolePermissionsCard(palette: TaskPalette, open: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // shadow is applied before clip, so the shadow is drawn around the rounded card and not cut
    // off by the clip.
    Row(Modifier.fillMaxWidth().shadow(4.dp, shape).clip(shape).background(palette.card).clickable(role = Role.Button, onClick = open).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).background(Brush.horizontalGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706))), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) { ReportGlyph('\uf6ff', Color.White, 22, scaleWithText = false) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Настройки прав ролей", color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Управление разрешениями для каждой роли", color = palette.muted, fontSize = 13.sp)
        }
        ReportGlyph('\uf3d3', palette.muted, 18, scaleWithText = false)
    }
}

/**
 * Technical works card: a status line, a toggle or a spinner, the optional user message field, and
 * a retry button after a failed load. It reads only the passed screen state, and every change goes
 * out through draftChanged, reload or toggle.
 */
@Composable
private fun MaintenanceControlCard(screen: SessionScreen.MaintenanceAdmin, palette: TaskPalette, draftChanged: (String) -> Unit, reload: () -> Unit, toggle: (Boolean) -> Unit) {
    // An unknown state (active == null) counts as off for the border color and the toggle
    // position.
    val active = screen.active == true
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth().background(palette.card, shape).border(1.dp, (if (active) maintenanceAccent else Color(0xFF8E8E93)).copy(0.3f), shape).padding(17.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).background(maintenanceAccent.copy(0.15f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) { ReportGlyph('\uf43d', maintenanceAccent, 22, scaleWithText = false) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Режим техработ", color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    when {
                        // Branch order matters. "Loading" shows only while nothing is known yet.
                        // An unknown state with no load running means loading failed. A reload
                        // over a known state keeps showing that state.
                        screen.loading && screen.active == null -> "Загрузка…"
                        screen.active == null -> "Не удалось загрузить режим"
                        active -> "Включён — все, кроме Root, видят заглушку"
                        else -> "Выключен — приложение доступно всем"
                    },
                    color = palette.muted, fontSize = 12.sp,
                )
            }
            // The spinner stands in for the toggle while a save is in flight.
            if (screen.saving) {
                CircularProgressIndicator(Modifier.size(20.dp).semantics { contentDescription = "Сохранение" }, color = maintenanceAccent, strokeWidth = 2.dp)
            } else {
                // The toggle can be used only when the mode is known and no load is running, and
                // each flip goes straight to the toggle callback.
                MobileToggle("Режим техработ", active, screen.active != null && !screen.loading, palette.dark, maintenanceAccent, toggle)
            }
        }
        Spacer(Modifier.height(14.dp))
        // The field shows screen.draft and forwards each edit to draftChanged, so typed text
        // appears only after the model updates the draft. The decoration draws the placeholder
        // beneath the inner field only while the draft is empty.
        BasicTextField(
            value = screen.draft,
            onValueChange = draftChanged,
            modifier = Modifier.fillMaxWidth().background(Color(if (palette.dark) 0xFF2C2C2E else 0xFFF2F2F7), RoundedCornerShape(12.dp)).padding(12.dp).semantics { contentDescription = maintenanceMessageHint },
            textStyle = TextStyle(color = palette.ink, fontSize = 16.sp, fontFamily = storefrontFont),
            maxLines = 3,
            minLines = 1,
            cursorBrush = SolidColor(maintenanceAccent),
            decorationBox = { inner -> Box(contentAlignment = Alignment.TopStart) { if (screen.draft.isEmpty()) Text(maintenanceMessageHint, color = Color(if (palette.dark) 0x4CEBEBF5 else 0x4C3C3C43), fontSize = 16.sp); inner() } },
        )
        if (active) {
            Spacer(Modifier.height(8.dp))
            // Shown only while the mode is on. The message of an active mode is applied only by
            // switching the mode off and on again.
            Text("Чтобы изменить текст у активного режима — обновите поле и переключите тумблер выкл/вкл.", color = if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43), fontSize = 11.sp)
        }
        // The retry button appears only after a failed load that left the mode unknown and only
        // when no load is running. It calls the same reload that the header uses.
        if (screen.failed && screen.active == null && !screen.loading) TextButton(onClick = reload, content = retryLoadingLambda)
    }
}
