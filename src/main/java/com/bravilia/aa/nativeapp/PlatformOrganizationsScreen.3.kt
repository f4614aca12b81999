package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

// Editor screen: checks the editor state, handles back navigation and provides
// the text style for its content.
@Composable
private fun PlatformOrganizationEditorScreen(
    editor: PlatformOrganizationEditor,
    values: PaddingValues,
    model: SessionViewModel,
) {
    val colors = TaskPalette(artDarkTheme())
    val accent = Color(0xFF007AFF)
    val focusManager = LocalFocusManager.current

    // Closing is ignored while a save is in progress.
    val close = remember(editor, model) {
        {
            // The lambda is rebuilt whenever editor changes, so this check reads the current
            // saving flag.
            if (!editor.saving) {
                model.closePlatformOrganizationEditor()
            }
        }
    }

    // A title of only whitespace counts as blank, so it cannot be saved; saving is also blocked
    // while loading, during a save, or while the editor reports a conflict.
    val canSave = !editor.loading &&
        !editor.saving &&
        !editor.conflicting &&
        editor.title.isNotBlank()
    // System back runs the same close lambda, so it is ignored during a save too.
    BackHandler(onBack = close)
    ProvideTextStyle(
        TextStyle(
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
        ),
    ) {
        PlatformOrganizationEditorContent(
            colors,
            values,
            editor,
            close,
            model,
            canSave,
            focusManager,
            accent,
        )
    }
}
