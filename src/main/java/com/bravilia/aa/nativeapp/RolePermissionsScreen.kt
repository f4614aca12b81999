package com.bravilia.aa.nativeapp

import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The literal label is not taken from resources, so the locale does not change it.
 */
internal val RolePermissionsScreenRetryText: @Composable RowScope.() -> Unit = {
    Text("Повторить")
}

val rolePermissionRoles = listOf(
  "root", "director", "manager", "admin", "seller", "warehouse", "accountant", "categoryManager", "chef", "sousChef", "systemAnalyst",
)

/**
 * Open access uses adminFlag when present and falls back to the role only when it is null; chef,
 * sousChef and sous_chef are always refused, even with adminFlag true.
 */
val Profile.canOpenRolePermissions
  get() = (adminFlag ?: (role in setOf("root", "admin"))) && role !in setOf("chef", "sousChef", "sous_chef")

/**
 * Editing needs open access plus one of three roles, so an admin can view the screen but not edit
 * it.
 */
val Profile.canEditRolePermissions
  get() = canOpenRolePermissions && role in setOf("root", "director", "systemAnalyst")

/**
 * Culinary fields also need an organization-root profile and a non-blank culinarySession; other
 * fields need only edit rights.
 */
fun Session.canEditRoleField(field: RolePermission) =
  profile.canEditRolePermissions &&
    (!field.isCulinary || (profile.isOrganizationRoot && !culinarySession.isNullOrBlank()))

/**
 * Decides per shown role, not per user. Rows of root, chef and sousChef are read-only for every
 * field, and roles outside rolePermissionRoles are refused.
 */
fun canWriteRolePermission(role: String, field: RolePermission) =
  role in rolePermissionRoles &&
    role !in setOf("root", "chef", "sousChef") &&
    field.writable

/**
 * Only the first colour is read here, as the accent. Roles without a case, such as chef, get the
 * grey pair.
 */
internal fun rolePermissionColors(role: String) = when (role) {
  "root" -> listOf(Color(0xFFEF4444), Color(0xFFDC2626))
  "director", "systemAnalyst" -> listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED))
  "seller" -> listOf(Color(0xFFF97316), Color(0xFFEA580C))
  "warehouse" -> listOf(Color(0xFF22C55E), Color(0xFF16A34A))
  "accountant" -> listOf(Color(0xFFEC4899), Color(0xFFDB2777))
  "manager" -> listOf(Color(0xFF3B82F6), Color(0xFF2563EB))
  "admin" -> listOf(Color(0xFF06B6D4), Color(0xFF0891B2))
  else -> listOf(Color(0xFF9CA3AF), Color(0xFF6B7280))
}

@Composable
internal fun RolePermissionsScreen(view: SessionScreen.RolePermissions, insets: PaddingValues, model: SessionViewModel) {
  BackHandler { model.closeRolePermissions() }
  val palette = TaskPalette(artDarkTheme())
  // While a load or save is in flight, role switching, toggles and the save button are all
  // disabled.
  val editable = !view.loading && !view.saving
  Column(Modifier.fillMaxSize().background(palette.page).padding(insets), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
      NoSalesReportHeader("Права ролей", '\uf6ff', null, back = { model.closeRolePermissions() }, home = { model.closeRolePermissions(true) }, font = storefrontFont)
    }
    view.message?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = palette.ink) }
    val draft = view.draft
    val original = view.original
    // Either half missing means nothing can be compared, so this shows a spinner while loading and
    // a retry button after a failed or empty load.
    if (draft == null || original == null) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
      if (view.loading) CircularProgressIndicator(Modifier.size(24.dp)) else TextButton(onClick = model::reloadRolePermissions) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          Text("\u267B\uFE0F", fontSize = 16.sp)
          Text("Обновить")
        }
      }
    } else {
      LazyRow(Modifier.fillMaxWidth().height(44.dp), contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Role strings serve as item keys, so rolePermissionRoles must hold no duplicates.
        items(rolePermissionRoles, key = { it }) { role ->
          val selected = role == view.role
          Row(
            Modifier
              .height(44.dp)
              .background(if (selected) palette.ink else palette.border, RoundedCornerShape(20.dp))
              .clickable(enabled = editable, role = Role.Button, onClick = { model.setRolePermissionRole(role) })
              .semantics { this.selected = selected }
              .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            if (selected) ReportGlyph('\uF633', if (palette.dark) Color(0xFF11100E) else Color.White, 12)
            // Falls back to the raw role key when homeRole has no label for it.
            Text(homeRole(role)?.let { stringResource(it) } ?: role, color = if (selected) if (palette.dark) Color(0xFF11100E) else Color.White else palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont, letterSpacing = (-0.1).sp)
          }
        }
      }
      // Only shown for root. The list below cuts its top padding from 16dp to 4dp so this banner
      // does not leave a double gap.
      if (view.role == "root") Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 8.dp).background(Color(0xFFF59E0B).copy(alpha = if (palette.dark) 0.15f else 0.10f), RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) { ReportGlyph('\uF4C9', Color(0xFFF59E0B), 16); Text("Права роли Root защищены и не могут быть изменены", modifier = Modifier.weight(1f), color = Color(if (palette.dark) 0xFFFBBF24 else 0xFFB45309), fontSize = 13.sp, fontFamily = storefrontFont, letterSpacing = 0.sp) }
      val roleColor = rolePermissionColors(view.role).first()
      LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, top = if (view.role == "root") 4.dp else 16.dp, end = 20.dp, bottom = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Keys are enum names, which stay unique and stable across recompositions.
        itemsIndexed(RolePermission.entries, key = { _, field -> field.name }) { _, field ->
          val enabled = draft.get(view.role, field)
          // A row is clickable only when the screen is idle and the shown role allows writing this
          // field.
          val writable = editable && canWriteRolePermission(view.role, field)
          val accent = if (enabled) roleColor else if (palette.dark) Color.White else Color(0xFF6E6E73)
          Row(Modifier.fillMaxWidth().background(if (enabled) roleColor.copy(alpha = if (palette.dark) 0.08f else 0.05f) else Color.Transparent, RoundedCornerShape(16.dp)).clickable(enabled = writable, role = Role.Checkbox, onClick = { model.toggleRolePermission(field) }).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(36.dp).background(accent.copy(alpha = if (enabled) 0.12f else 0.05f), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) { ReportGlyph('\uF6FF', accent, 16) }
            Column(Modifier.weight(1f)) {
              Text(field.label, color = if (writable) palette.ink else palette.muted, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont, letterSpacing = (-0.1).sp)
              Text(field.name, color = palette.muted, fontSize = 13.sp, fontFamily = storefrontFont)
            }
            Box(Modifier.size(26.dp).background(if (enabled) roleColor else Color.Transparent, CircleShape).border(2.5.dp, if (enabled) roleColor else if (palette.dark) Color.White.copy(alpha = 0.20f) else Color(0xFF6E6E73).copy(alpha = 0.30f), CircleShape), contentAlignment = Alignment.Center) { if (enabled) ReportGlyph('\uF633', Color.White, 12) }
          }
        }
      }
      // Identical instances skip the diff. The save button appears only when at least one field
      // differs from the loaded original.
      if (draft !== original && draft.changesSince(original).length() > 0) Box(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp).height(54.dp).clip(RoundedCornerShape(16.dp)).background(Brush.horizontalGradient(listOf(Color(0xFFF59E0B), Color(0xFFD97706)))).clickable(enabled = editable, role = Role.Button, onClick = model::saveRolePermissions),
        contentAlignment = Alignment.Center,
      ) { if (view.saving) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text("Сохранить и применить для всех", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont, letterSpacing = (-0.2).sp) }
    }
  }
}
