/*
 * Shows an organization's user roster, or the user editor in its place while one is open. Online
 * state comes from the model's managedUserActivity when that activity belongs to this same
 * session; otherwise each user's visibleOnline flag is used. Removing a user takes two steps: a
 * row's delete button records the user through askManagedUserRemoval, and the dialog then confirms
 * with removeManagedUser or clears it with null. rosterRole maps each user's role key to the icon,
 * gradient and label of the row.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The role entry of a role key; "sous_chef" is SousChef, and an unknown key reads as Seller. */
fun rosterRole(role: String): RosterRole =
    RosterRole.entries.firstOrNull { it.name.equals(role.replace("_", ""), ignoreCase = true) } ?: RosterRole.Seller

/**
 * The users screen: the organization's roster with who is online, a new-user button, and per user
 * the editor (tap) and removal (delete button, when allowed); the editor replaces it while open.
 */
@Composable
fun ManagedUsersScreen(screen: SessionScreen.ManagedUsers, insets: PaddingValues, model: SessionViewModel) {
    // An open editor replaces the whole roster. The early return also skips the roster's Back
    // handler and its removal dialog.
    val session = screen.home.session
    screen.editor?.let {
        ManagedUserEditor(it, session.profile.organization, insets, model)
        return
    }
    BackHandler(onBack = model::closeManagedUsers)
    val palette = TaskPalette(artDarkTheme())
    val activity by model.managedUserActivity.collectAsState()
    // The activity counts only when it holds this exact session instance; otherwise online is null
    // and each row falls back to visibleOnline.
    val online = activity?.takeIf { it.session === session }?.online
    val access = screen.home.managedUserAccess
    val users = screen.users
    Column(Modifier.fillMaxSize().background(palette.page).padding(insets)) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            // The count is null while no list has loaded yet.
            NoSalesReportHeader(stringResource(R.string.managed_users), '\uF419', users?.size?.toString(), model::closeManagedUsers, null, font = storefrontFont)
        }
        (screen.message ?: screen.removalNotice)?.let {
            // A message takes precedence over a removal notice. Tapping the text dismisses it.
            Text(stringResource(it), Modifier.fillMaxWidth().clickable(onClick = model::dismissManagedUsersNotice).padding(horizontal = 20.dp, vertical = 8.dp), color = palette.ink, fontSize = 14.sp)
        }
        if (users != null) {
            // For example, with an online set of {1, 3} and users 1, 2 and 3, the count is 2.
            val onlineCount = users.count { user -> online?.contains(user.id) ?: user.visibleOnline }
            Text(
                "${stringResource(R.string.managed_users_online)}: $onlineCount · ${stringResource(R.string.managed_users_total)}: ${users.size}",
                Modifier.padding(horizontal = 20.dp, vertical = 4.dp), color = palette.muted, fontSize = 13.sp,
            )
        }
        // The buttons to create a user or open role permissions need manage access. Creating is
        // disabled while loading, and role permissions also needs canOpenRolePermissions.
        if (access.manage) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null id opens the editor for a new user.
                TextButton(onClick = { model.openManagedUserEditor(null) }, enabled = !screen.loading) { Text("+ Новый пользователь") }
                if (session.profile.canOpenRolePermissions) TextButton(onClick = model::openRolePermissions, content = ComposableSingletonsManagedUsersScreen.rolePermissionsButtonText)
            }
        }
        when {
            // The spinner shows only while loading with no list yet, and a retry button shows when
            // loading ended without one. Once a list exists it stays shown during a reload, and
            // busy disables its rows.
            users == null && screen.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            users == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                TextButton(onClick = model::refreshManagedUsersList, content = ComposableSingletonsManagedUsersScreen.retryButtonText)
            }
            else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(users, key = { it.id }) { user ->
                    ManagedUserRow(user, online?.contains(user.id) ?: user.visibleOnline, palette, access, screen.loading, model)
                }
            }
        }
    }
    // The dialog stays up while pendingRemoval is set; dismissing or cancelling clears it with
    // null.
    screen.pendingRemoval?.let { user ->
        AlertDialog(
            onDismissRequest = { model.askManagedUserRemoval(null) },
            confirmButton = { TextButton(onClick = model::removeManagedUser) { Text("Удалить", color = emergencyRed) } },
            dismissButton = { TextButton(onClick = { model.askManagedUserRemoval(null) }) { Text("Отмена") } },
            title = { Text("Удалить пользователя?") },
            text = { Text("${user.name} (${user.username})") },
        )
    }
}

/**
 * The row opens the editor only with manage access when not busy. Its delete button needs both
 * manage and delete rights.
 */
@Composable
private fun ManagedUserRow(
    user: ManagedUser,
    online: Boolean,
    palette: TaskPalette,
    access: ManagedUserAccess,
    busy: Boolean,
    model: SessionViewModel,
) {
    val role = rosterRole(user.role)
    Row(
        Modifier.fillMaxWidth().background(palette.card, RoundedCornerShape(16.dp))
            .clickable(enabled = access.manage && !busy, role = Role.Button) { model.openManagedUserEditor(user.id) }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tile with the role's gradient and white glyph.
        Box(Modifier.size(40.dp).background(Brush.linearGradient(role.colors), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            ReportGlyph(role.icon, Color.White, 18)
        }
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Inactive users' names are muted, and the inactive label is added below.
                Text(user.name, color = if (user.active) palette.ink else palette.muted, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (online) Box(Modifier.size(8.dp).background(emergencyGreen, CircleShape))
            }
            // Null username or store parts are skipped, so no empty separators appear.
            Text(listOfNotNull(user.username, role.label, user.store).joinToString(" · "), color = palette.muted, fontSize = 13.sp)
            if (!user.active) Text("Неактивен", color = palette.muted, fontSize = 12.sp)
        }
        if (access.manage && access.delete) TextButton(onClick = { model.askManagedUserRemoval(user) }, enabled = !busy) { Text("Удалить", color = emergencyRed) }
    }
}
