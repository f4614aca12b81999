/*
 * Lays out a collapsible admin panel where one role is picked from a dropdown and its permissions
 * are toggled, then saved through the session view model. The role panel keeps its own copy of the
 * role list and a map of pending permission changes. Toggles only touch that map. The save button
 * sends the stored rights merged with it, and a successful save folds the same merge into the
 * local copy. A shared section wrapper draws the tappable header and shows the content only while
 * expanded.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Permission rows, the role picker and the save button are all disabled while
 * cloudFunctionsEnabled is false or a save is in flight. Every piece of state is remembered here,
 * outside the section's content lambda, so collapsing the section does not drop pending edits.
 */
@Composable
private fun CulinaryRoleAccessPanel(
    colors: PreorderColors,
    roleAccess: List<CulinaryRoleAccess>,
    cloudFunctionsEnabled: Boolean,
    model: SessionViewModel,
    session: Session
) {
    val scope = rememberCoroutineScope()
    // remember has no key, so later roleAccess values passed to this composable do not replace
    // this copy; only a successful save updates it.
    var roles by remember { mutableStateOf(roleAccess) }
    // With an empty role list nothing below matches the selection, so no permission rows or save
    // button are drawn.
    var selectedRole by remember { mutableStateOf(roleAccess.firstOrNull()?.role.orEmpty()) }
    // Holds only pending overrides, keyed by permission; an empty map means the selected role
    // shows exactly its stored rights.
    var rights by remember { mutableStateOf<Map<RolePermission, Boolean>>(emptyMap()) }
    var menuOpen by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // Pending edits only hold the rights that differ from the stored role access.
    fun checked(access: CulinaryRoleAccess, permission: RolePermission): Boolean =
        rights[permission] ?: access.rights.getValue(permission)

    // Toggling back to the stored value removes the override instead of storing it. For example,
    // with stored B=false, switching B on gives {B=true}, and switching it off again gives an
    // empty map. A permission missing from access.rights never equals a Boolean, so it is always
    // kept as an override.
    fun set(access: CulinaryRoleAccess, permission: RolePermission, enabled: Boolean) {
        rights = if (enabled == access.rights[permission]) {
            rights - permission
        } else {
            rights + (permission to enabled)
        }
    }

    CulinaryAdminSection(R.string.culinary_admin_roles_title, 'R', colors, R.string.culinary_admin_roles_subtitle) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .semantics {
                            role = Role.Button
                            // The dropdown row's accessibility label; it also becomes
                            // non-clickable while saving or when cloud functions are off.
                            contentDescription = "Choisir le rôle à configurer"
                        }
                        .clickable(enabled = cloudFunctionsEnabled && !saving) {
                            menuOpen = true
                        }
                        .border(1.dp, colors.line, RoundedCornerShape(16.dp))
                        .background(colors.raised, RoundedCornerShape(16.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        PreorderText(
                            homeRole(selectedRole)?.let { stringResource(it) } ?: selectedRole,
                            colors.title,
                            15,
                            18,
                            weight = FontWeight.Bold
                        )
                        PreorderText(
                            "Modifier les droits",
                            colors.muted,
                            12,
                            16
                        )
                    }
                    PreorderText("v", colors.accent, 14, 18, weight = FontWeight.Bold)
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false }
                    ) {
                        for (access in roles) {
                            val label = homeRole(access.role)?.let { stringResource(it) } ?: access.role
                            DropdownMenuItem(
                                text = {
                                    PreorderText(
                                        label,
                                        colors.title,
                                        15,
                                        20
                                    )
                                },
                                onClick = {
                                    if (selectedRole != access.role) {
                                        // Pending edits belong to one role, so switching to a
                                        // different role discards them; picking the same role
                                        // again keeps them.
                                        rights = emptyMap()
                                    }
                                    selectedRole = access.role
                                    menuOpen = false
                                }
                            )
                        }
                    }
                }
            }

            for (access in roles) {
                // Only the selected role gets permission rows and a save button; rows follow the
                // RolePermission.entries order.
                if (access.role == selectedRole) {
                    for (permission in RolePermission.entries) {
                        PreorderRolePermissionRow(
                            permission = permission,
                            checked = checked(access, permission),
                            enabled = cloudFunctionsEnabled && !saving,
                            colors = colors,
                            onCheckedChange = { enabled ->
                                set(access, permission, enabled)
                            }
                        )
                    }

                    // rights only ever holds values that differ from the stored ones, so a
                    // non-empty map is what makes the save button enable.
                    val dirty = rights.isNotEmpty() && rights != access.rights
                    Button(
                        onClick = {
                            val pending = rights
                            saving = true
                            saved = false
                            scope.launch {
                                // Sends the full rights map with pending values winning. For
                                // example, stored {A=true, B=false} plus pending {B=true} gives
                                // {A=true, B=true}.
                                val ok = model.updateCulinaryRoleAccess(
                                    session,
                                    CulinaryRoleAccess(access.role, access.rights + pending)
                                )
                                if (ok) {
                                    // On success the local copy gets the same merge, so the rows
                                    // keep showing the saved values after the overrides are
                                    // cleared.
                                    roles = roles.map { entry ->
                                        if (entry.role == access.role) {
                                            CulinaryRoleAccess(entry.role, entry.rights + pending)
                                        } else {
                                            entry
                                        }
                                    }
                                    rights = emptyMap()
                                    saved = true
                                    failed = false
                                } else {
                                    // On failure the pending map is left intact, so the same edits
                                    // can be retried with another tap.
                                    failed = true
                                }
                                // Runs on both outcomes, re-enabling the picker, the rows and,
                                // while edits remain, the button.
                                saving = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = cloudFunctionsEnabled && dirty && !saving,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.accent,
                            contentColor = Color.Black,
                            disabledContainerColor = colors.accent.copy(alpha = 0.35f),
                            disabledContentColor = Color.Black
                        )
                    ) {
                        if (saving) {
                            Box(
                                Modifier.size(20.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                            }
                        } else {
                            // The check mark stays after a save until the next save tap resets
                            // saved; later edits alone do not clear it.
                            PreorderText(if (saved) "✓" else "+", Color.Black, 15, 18, weight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(8.dp))
                        PreorderText("Enregistrer droits", Color.Black, 15, 20, weight = FontWeight.Bold)
                    }
                }
            }

            if (failed) {
                // Shown only after a failed save, and only if the view model has a message stored
                // under this key; the flag resets only on a successful save.
                model.errorFor("culinaryAdmin")?.let { PreorderText(it, colors.error, 12, 16) }
            }
        }
    }
}

/**
 * Reusable collapsible card. headerSubtitle is always visible under the title, while subtitle and
 * content appear only when expanded.
 */
@Composable
private fun CulinaryAdminSection(
    title: Int,
    icon: Char,
    colors: PreorderColors,
    subtitle: Int? = null,
    headerSubtitle: Int? = null,
    content: @Composable () -> Unit
) {
    // Starts collapsed. The expanded flag is saved across recreation and keyed by title, so a
    // different title starts collapsed again.
    var expanded by rememberSaveable(title) { mutableStateOf(false) }
    // The expanded or collapsed label is exposed as the header's state description for
    // accessibility services.
    val stateLabel = stringResource(
        if (expanded) R.string.culinary_admin_expanded else R.string.culinary_admin_collapsed
    )
    PreorderPanel(colors, padding = 0.dp) {
        Column {
            Row(
                Modifier
                    .fillMaxWidth()
                    .semantics { stateDescription = stateLabel }
                    .clickable { expanded = !expanded }
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PreorderText(icon.toString(), colors.accent, 18, 22, weight = FontWeight.Bold)
                Column(Modifier.weight(1f)) {
                    PreorderText(stringResource(title), colors.title, 16, 20, weight = FontWeight.Bold)
                    headerSubtitle?.let { PreorderText(stringResource(it), colors.muted, 12, 16) }
                }
            }
            if (expanded) {
                Column(
                    Modifier.padding(horizontal = 16.dp).padding(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    subtitle?.let { PreorderText(stringResource(it), colors.muted, 12, 16) }
                    // content is composed only while expanded, so anything it remembers itself is
                    // lost on collapse.
                    content()
                }
            }
        }
    }
}
