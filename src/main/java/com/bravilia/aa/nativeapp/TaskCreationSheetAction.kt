/*
 * Renders a top-bar text action for the task sheets: a colored 17 sp label that is clickable as a
 * button.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A plain text action in a task sheet's top bar (Cancel, Done). */
@Composable
internal fun TaskCreationSheetAction(text: String, color: Color, onClick: () -> Unit) {
    // The click area includes the padding, because padding is applied after clickable, which makes
    // the tap target larger than the text.
    Text(
        text,
        Modifier.clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        color = color,
        fontSize = 17.sp,
    )
}
