package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Action of the platform organization editor: a save button while the editor is
// idle, or a small progress indicator while it loads or saves.
@Composable
private fun PlatformOrganizationEditorAction(
    editor: PlatformOrganizationEditor,
    enabled: Boolean,
    manager: FocusManager,
    model: SessionViewModel,
    color: Color
) {
    // The save button is absent while either flag is set, so a save can't be started during a load
    // or an earlier save.
    if (editor.loading || editor.saving) {
        // The 44dp box matches the button's minimum height, so the toolbar height stays the same
        // when the two swap.
        Box(
            Modifier.size(44.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(20.dp)
                    .semantics {
                        // When both flags are set, saving wins, so the spinner is announced as
                        // "Сохранение".
                        contentDescription =
                            if (editor.saving) "Сохранение" else "Загрузка"
                    },
                color = color,
                strokeWidth = 2.dp
            )
        }
    } else {
        Box(
            Modifier
                .heightIn(min = 44.dp)
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = {
                        manager.clearFocus()
                        model.savePlatformOrganization()
                    }
                )
                .padding(horizontal = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Сохранить",
                color = color.copy(if (enabled) 1f else 0.45f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
