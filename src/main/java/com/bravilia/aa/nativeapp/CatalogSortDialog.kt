/*
 * Shows a modal dialog where the user picks a catalog sort field and direction. The choice lives
 * in local pending state until confirm hands it back. Tapping an unselected row switches to that
 * field, and tapping the selected row flips its direction. Cancel or an outside dismiss calls
 * dismiss, and the pending choice is dropped. Nothing here hides the dialog, so it stays shown for
 * as long as the caller keeps composing it.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * current seeds the pending choice, storeBound decides whether the Margin field is offered, and
 * dismiss and confirm are the only ways results leave the dialog.
 */
@Composable
fun CatalogSortDialog(
    current: CatalogSort,
    storeBound: Boolean,
    dismiss: () -> Unit,
    confirm: (CatalogSort) -> Unit
) {
    val palette = TaskPalette(artDarkTheme())
    val accent = if (palette.dark) Color(0xFF818CF8) else Color(0xFF4A90D9)
    val rowColor = if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    val sheetColor = if (palette.dark) Color(0xFF262626) else Color(0xFFEFEFEF)
    val divider = palette.muted.copy(alpha = 0.24f)
    val shape = RoundedCornerShape(14.dp)
    // Margin is kept only when storeBound is true, and every other CatalogSortField entry is
    // listed in declaration order; if current uses Margin while storeBound is false, no row
    // appears selected.
    val fields = CatalogSortField.entries.filter {
        it != CatalogSortField.Margin || storeBound
    }
    // Keyed on current, so a new CatalogSort from the caller restarts pending from it, while taps
    // survive recomposition as long as current stays equal.
    var pending by remember(current) { mutableStateOf(current) }
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        val view = LocalView.current
        // The cast gives null when the view's parent is not a DialogWindowProvider, and the dim
        // call below is then skipped.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // SideEffect runs after each successful composition, so the dim amount follows a theme
        // change while the dialog is open.
        SideEffect {
            dialogWindow?.setDimAmount(if (palette.dark) 0.47843137f else 0.20f)
        }
        Column(
            modifier = Modifier
                .width(270.dp)
                .clip(shape)
                .background(sheetColor),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.catalog_sort),
                color = palette.ink,
                fontSize = 17.sp,
                letterSpacing = 0.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(
                    top = 18.dp,
                    bottom = 16.dp
                )
            )
            // The weight with fill = false lets the list take only the height its rows need,
            // capped at the space left, so the title and buttons stay on screen with many rows.
            LazyColumn(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .padding(horizontal = 20.dp)
            ) {
                // Keys use the enum ordinal, which differs for each field, so rows keep their
                // identity when Margin is added or removed.
                items(count = fields.size, key = { fields[it].ordinal }) { index ->
                    val field = fields[index]
                    val selected = pending.field == field
                    // Resolved for every row but used only as the selected row's state
                    // description, so accessibility services announce the current direction.
                    val direction = stringResource(
                        if (pending.descending) R.string.catalog_sort_descending
                        else R.string.catalog_sort_ascending
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                vertical = 4.dp
                            )
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) accent.copy(alpha = 0.12f) else rowColor)
                            .semantics {
                                this.selected = selected
                                if (selected) stateDescription = direction
                            }
                            .clickable(role = Role.Button) {
                                // Tapping the selected row keeps its field and inverts descending,
                                // so two taps return to the starting direction; tapping another
                                // field builds CatalogSort(field) with that constructor's default
                                // direction.
                                pending = if (selected) {
                                    pending.copy(descending = !pending.descending)
                                } else CatalogSort(field)
                            }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(field.label),
                            color = if (selected) accent else palette.ink,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            letterSpacing = 0.sp,
                            lineHeight = 19.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // Only the selected row gets a glyph, chosen by pending.descending, drawn
                        // in the accent color at size 18.
                        if (selected) {
                            ReportGlyph(
                                if (pending.descending) '\uF35D' else '\uF366',
                                accent,
                                18
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(thickness = 0.5.dp, color = divider)
            // Intrinsic min height gives the row a definite height, so the VerticalDivider's
            // fillMaxHeight spans the taller of the two buttons.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 45.dp)
                        .clickable(role = Role.Button, onClick = dismiss),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        stringResource(R.string.cancel),
                        color = Color(0xFFFF3B30),
                        fontSize = 17.sp,
                        letterSpacing = 0.sp
                    )
                }
                VerticalDivider(thickness = 0.5.dp, color = divider, modifier = Modifier.fillMaxHeight())
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 45.dp)
                        .clickable(role = Role.Button) { confirm(pending) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        stringResource(R.string.catalog_sort_confirm),
                        color = Color(0xFF007AFF),
                        fontSize = 17.sp,
                        letterSpacing = 0.sp
                    )
                }
            }
        }
    }
}
