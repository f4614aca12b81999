package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val platformOrganizationActive = Color(0xFF34C759)

/**
 * Stateless form: code and database name come from editor.original and are read-only, while title
 * and active are shown from editor and only change through the callbacks.
 */
@Composable
private fun PlatformOrganizationEditorFields(
    editor: PlatformOrganizationEditor,
    palette: TaskPalette,
    enabled: Boolean,
    titleChanged: (String) -> Unit,
    activeChanged: (Boolean) -> Unit,
) {
    val original = editor.original
    // Alpha byte 0x4C is 76/255, about 30% opacity, in both themes.
    val placeholderColor = Color(if (palette.dark) 0x4CEBEBF5 else 0x4C3C3C43)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.card, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column {
            Text("Код: ${original.code}", color = palette.muted, fontSize = 16.sp, lineHeight = 20.sp)
            // The database line is left out when databaseName is null.
            original.databaseName?.let { Text("БД: $it", color = palette.muted, fontSize = 16.sp, lineHeight = 20.sp) }
        }
        // The field shows editor.title, so titleChanged must write the text back into the editor
        // or typed characters never appear.
        BasicTextField(
            value = editor.title,
            onValueChange = titleChanged,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(if (palette.dark) 0xFF2C2C2E else 0xFFF2F2F7), RoundedCornerShape(10.dp))
                .padding(12.dp)
                .semantics { contentDescription = "Название организации" },
            enabled = enabled,
            textStyle = TextStyle(color = palette.ink, fontSize = 16.sp, fontFamily = storefrontFont),
            singleLine = true,
            cursorBrush = SolidColor(Color(0xFF007AFF)),
            decorationBox = { input ->
                Box {
                    // Placeholder shown while the title is empty
                    if (editor.title.isEmpty()) {
                        Text("Название организации", color = placeholderColor, fontSize = 16.sp)
                    }
                    // The input is drawn after the placeholder so the cursor and text sit on top
                    // of it in the Box.
                    input()
                }
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Активна", color = palette.ink, fontSize = 16.sp)
            MobileToggle(
                title = "Активна",
                checked = editor.active,
                interactive = enabled,
                dark = palette.dark,
                active = platformOrganizationActive,
                update = activeChanged,
            )
        }
    }
}
