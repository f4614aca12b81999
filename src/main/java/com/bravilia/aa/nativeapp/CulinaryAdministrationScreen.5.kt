/*
 * Shows and edits the access rights of culinary roles for one session. The role list loads once
 * per session and again whenever the reload key is bumped. The selected role, or the first one, is
 * shown with an all-rights toggle and one toggle per right. Toggles only record differences from
 * the stored rights in a pending map, which the save action reads. The role menu is locked while
 * anything is pending. Saving writes the pending map through the view model and merges it into the
 * local list. A 404 from either call shows the server-update message.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CulinaryRoleAccessPanel(session: Session, colors: PreorderColors, model: SessionViewModel) {
  val scope = rememberCoroutineScope()
  // Every state keyed on session starts over when the session changes; only the open flag of the
  // menu survives.
  val roles = remember(session) { mutableStateOf<List<CulinaryRoleAccess>>(emptyList()) }
  val selectedRole = remember(session) { mutableStateOf<String?>(null) }
  val pendingRights = remember(session) { mutableStateOf<Map<RolePermission, Boolean>>(emptyMap()) }
  val menuOpen = remember { mutableStateOf(false) }
  val busy = remember(session) { mutableStateOf(true) }
  val failed = remember(session) { mutableStateOf(false) }
  val unsupported = remember(session) { mutableStateOf(false) }
  // Bumping this value restarts the loading effect below, because the effect is keyed on it.
  val reloadKey = remember(session) { mutableStateOf(0) }

  // A pending edit takes precedence over the right stored on the role.
  fun CulinaryRoleAccess.checked(permission: RolePermission): Boolean =
    pendingRights.value[permission] ?: (rights[permission] == true)

  // On failure the previous role list is kept, so a reload that fails still leaves the last loaded
  // roles on screen.
  LaunchedEffect(session, reloadKey.value) {
    busy.value = true
    failed.value = false
    unsupported.value = false
    try {
      roles.value = model.readCulinaryRoleAccess(session)
    } catch (error: AuthException) {
      failed.value = true
      unsupported.value = error.statusCode == 404
    } finally {
      busy.value = false
    }
  }
  // Falls back to the first role when nothing is selected or the selected role is no longer in the
  // list. The result is null only when the list is empty.
  val access = roles.value.firstOrNull { it.role == selectedRole.value } ?: roles.value.firstOrNull()
  if (failed.value) {
    PreorderText(stringResource(if (unsupported.value) R.string.culinary_admin_access_server_update else R.string.culinary_admin_access_failed), colors.error, 15, 19)
    // Reload is offered only when no role can be shown and the error was not a 404.
    if (access == null && !unsupported.value) CulinaryAdminAction(R.string.culinary_admin_reload, colors.accent, !busy.value, Modifier.fillMaxWidth()) { reloadKey.value += 1 }
  }
  // While loading with no roles this shows a spinner; after a failure with no roles only the
  // message above remains.
  if (access == null) {
    if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), colors.accent, strokeWidth = 2.dp)
    return
  }
  val editable = access.editable && !busy.value
  Box {
    // The single pending map is not keyed by role, so the picker is locked while edits are
    // pending; otherwise they would carry over to another role.
    Row(Modifier.fillMaxWidth().clickable(enabled = pendingRights.value.isEmpty() && !busy.value) { menuOpen.value = true }.padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
      PreorderText(stringResource(R.string.culinary_admin_access_role), colors.title, 16, 20, Modifier.weight(1f))
      PreorderText(homeRole(access.role)?.let { stringResource(it) } ?: access.role, colors.accent, 15, 20, Modifier.padding(end = 8.dp))
      ReportGlyph('\uf3d0', colors.accent, 13)
    }
    DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
      roleMenuItems(roles, selectedRole, colors, menuOpen)
    }
  }
  val allLabel = stringResource(R.string.culinary_admin_access_all)
  Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    PreorderText(allLabel, colors.title, 15, 20, Modifier.weight(1f), FontWeight.SemiBold)
    // The switch is on only if every right is checked. Flipping it replaces the pending map with
    // just the rights whose stored value differs from the target. Example: stored {A:true,
    // B:false} switched on leaves {B:true} pending.
    MobileToggle(allLabel, culinaryAccessRights.all { access.checked(it) }, editable, artDarkTheme(), colors.accent) { value ->
      pendingRights.value = culinaryAccessRights.filter { (access.rights[it] == true) != value }.associateWith { value }
    }
  }
  culinaryAccessRights.forEach { permission ->
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      PreorderText(permission.label, colors.title, 15, 20, Modifier.weight(1f))
      MobileToggle(permission.label, access.checked(permission), editable, artDarkTheme(), colors.accent) { value ->
        access.setPermissionRight(permission, value, pendingRights)
      }
    }
  }
  if (pendingRights.value.isNotEmpty()) {
    // Toggles and this button are disabled while busy, so a save cannot start during a load or
    // another save.
    CulinaryAdminAction(R.string.culinary_admin_access_save, colors.accent, editable, Modifier.fillMaxWidth()) {
      saveCulinaryRoleAccess(scope, pendingRights, busy, failed, model, session, access, roles, unsupported)
    }
  }
}

/** The role menu: one entry a role; picking one shows its rights. */
@Composable
private fun roleMenuItems(
  roles: MutableState<List<CulinaryRoleAccess>>,
  selectedRole: MutableState<String?>,
  colors: PreorderColors,
  menuOpen: MutableState<Boolean>,
) {
  roles.value.forEach { role ->
    DropdownMenuItem(
      text = { PreorderText(homeRole(role.role)?.let { stringResource(it) } ?: role.role, colors.title, 15, 20) },
      onClick = {
        selectedRole.value = role.role
        menuOpen.value = false
      },
    )
  }
}

// Only a right that differs from the role's stored one stays pending.
private fun CulinaryRoleAccess.setPermissionRight(permission: RolePermission, value: Boolean, pendingRights: MutableState<Map<RolePermission, Boolean>>) {
  // Example: a right stored as true and switched off adds {p:false}; switching it back on removes
  // p, so undoing an edit leaves nothing pending.
  pendingRights.value = if ((rights[permission] == true) == value) pendingRights.value - permission else pendingRights.value + (permission to value)
}

// Writes the pending rights of [access]; on success the role's list holds them and nothing is pending.
private fun saveCulinaryRoleAccess(
  scope: CoroutineScope,
  pendingRights: MutableState<Map<RolePermission, Boolean>>,
  busy: MutableState<Boolean>,
  failed: MutableState<Boolean>,
  model: SessionViewModel,
  session: Session,
  access: CulinaryRoleAccess,
  roles: MutableState<List<CulinaryRoleAccess>>,
  unsupported: MutableState<Boolean>,
) {
  // The map is read once here, so the write and the local merge both use the same set of changes.
  val changes = pendingRights.value
  busy.value = true
  failed.value = false
  unsupported.value = false
  scope.launch {
    try {
      model.writeCulinaryRoleAccess(session, access, changes)
      // Map plus map lets the written values override the stored ones for the saved role only.
      roles.value = roles.value.map { if (it.role == access.role) it.copy(rights = it.rights + changes) else it }
      pendingRights.value = emptyMap()
    } catch (error: AuthException) {
      failed.value = true
      unsupported.value = error.statusCode == 404
    } finally {
      busy.value = false
    }
  }
}
