/*
 * Draws one role as a selectable capsule within a lazily laid out list of roles. Each instance
 * holds the role list, the current screen state, the palette, an interactivity flag and the model.
 * Each call takes an index, picks that role and compares it with view.role to choose either
 * gradient or neutral styling. When interactive, tapping the capsule asks the model to select that
 * role, and the highlight moves only once view.role changes.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class RolePermissionItem(
    private val items: List<String>,
    private val view: SessionScreen.RolePermissions,
    private val palette: TaskPalette,
    private val interactive: Boolean,
    private val model: SessionViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val role = items[index]
        // Plain string equality, so if items held a role twice, both capsules would show as
        // selected.
        val selected = role == view.role
        val capsule = RoundedCornerShape(22.dp)
        // The selected capsule is filled with the role's gradient; the others
        // use the card color with a faint outline.
        val roleCapsuleSurface =
            if (selected) {
                Modifier.background(Brush.horizontalGradient(rolePermissionColors(role)), capsule)
            } else if (palette.dark) {
                // Neutral capsule for unselected roles in dark mode.
                Modifier
                    .background(palette.card, capsule)
                    .border(1.dp, Color.White.copy(alpha = 0.1f), capsule)
            } else {
                Modifier
                    .background(palette.card, capsule)
                    .border(1.dp, Color.Black.copy(alpha = 0.08f), capsule)
            }

        // Captures this index's role, so each capsule's click selects its own role.
        val selectRole = { model.selectPermissionRole(role) }
        // Modifier order matters. Clip comes first so the fill and the press ripple stay inside
        // the capsule, and padding comes after selectable so the whole capsule, padding included,
        // is the touch target. With interactive false, taps are ignored, but the selected state
        // and Tab role are still exposed to accessibility.
        Row(
            modifier =
                Modifier
                    .fillMaxHeight()
                    .clip(capsule)
                    .then(roleCapsuleSurface)
                    .selectable(
                        selected = selected,
                        enabled = interactive,
                        role = Role.Tab,
                        onClick = selectRole,
                    ).padding(horizontal = 14.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the exact name "root" gets a leading icon, and other roles show text alone.
            if (role == "root") {
                Box(
                    modifier = Modifier.size(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tinted translucent white on the selected gradient and muted otherwise, sized
                    // to match its 12dp box.
                    ReportGlyph(
                        symbol = '\uf4c9',
                        color = if (selected) Color.White.copy(alpha = 0.8f) else palette.muted,
                        size = 12,
                    )
                }
            }
            // Known roles show a localized label; any other role shows its
            // own name.
            val label =
                homeRole(role)?.let { stringResource(it) } ?: role
            // Selected text is white and bold against the gradient, while the others use the
            // palette ink at medium weight.
            Text(
                text = label,
                color = if (selected) Color.White else palette.ink,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
        }
    }
}
