/*
 * Draws one row of a rounded permission card in a lazy list, showing a permission label and a
 * toggle for the role held in the view. Editability comes from two checks: the session must allow
 * editing the role field, and the role must be allowed to write that permission. The toggle shows
 * the draft's current value for that role and permission, and it is enabled only when the row is
 * editable and the list is interactive.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class RolePermissionItem(
  private val items: List<RolePermission>,
  private val view: SessionScreen.RolePermissions,
  private val palette: TaskPalette,
  private val draft: RolePermissions,
  private val interactive: Boolean,
  private val activeColor: Color,
  private val model: SessionViewModel,
) {
  /**
   * Called once per lazy-list index, and the index must lie within items.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // Only the first and last rows of the card get rounded corners
    val top = if (index == 0) 14.dp else 0.dp
    val bottom = if (index == RolePermission.entries.lastIndex) 14.dp else 0.dp
    val read = view.home.session.canEditRoleField(item)
    val write = canWriteRolePermission(view.role, item)
    // A row counts as editable only when both checks pass. Otherwise its label is drawn in the
    // muted color.
    val editable = read && write
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .background(palette.card, RoundedCornerShape(top, top, bottom, bottom))
        .padding(horizontal = 16.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = item.label,
        modifier = Modifier.weight(1f),
        color = if (editable) palette.ink else palette.muted,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = storefrontFont,
        letterSpacing = 0.sp,
      )
      MobileToggle(
        item.label,
        draft.get(view.role, item),
        editable && interactive,
        palette.dark,
        activeColor,
        remember(model, item.ordinal) {
          RolePermissionToggle(model, item)
        },
      )
    }
  }
}
