/*
 * Renders two pieces of the culinary overview screen as private composables: a header row for the
 * stores section and a wrapper around the draft editor. The header reads the current
 * CulinaryAccess state and the Culinary screen state to decide whether a refresh button appears
 * and whether it can be clicked, and sends clicks to the SessionViewModel. The editor wrapper
 * pulls values out of the screen and layout arguments and passes them to CulinaryDraftEditor with
 * the same controller.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item.
 */
@Composable
private fun LazyItemScope.culinaryOverviewScreenStoresRow(theme: Color, controller: SessionViewModel, screen: SessionScreen.Culinary, access: State<CulinaryAccess>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the title all leftover width, which pushes the refresh button to the
        // row's end.
        Text(
            text = stringResource(R.string.culinary_stores),
            modifier = Modifier.weight(1f).padding(bottom = 6.dp),
            color = theme,
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Reading access.value during composition subscribes this row to the state, so the button
        // appears or disappears when viewDishes changes.
        val hasStoresAccess = access.value.viewDishes
        if (hasStoresAccess) {
            // remember keyed on controller keeps one method reference across recompositions, and
            // the button is disabled while screen.refreshing is true, so it cannot start a second
            // refresh.
            TextButton(
                onClick = remember(controller) { controller::checkStores },
                enabled = !screen.refreshing,
            ) { Text(stringResource(R.string.refresh_dishes)) }
        }
    }
}

@Composable
private fun culinaryOverviewScreenDraftEditor(editor: CulinaryEditor, screen: SessionScreen.Culinary, canSave: Boolean, ink: Color, accent: Color, paddingValues: PaddingValues, controller: SessionViewModel) {
    // Only the bottom inset of paddingValues is passed on, and top and side padding are dropped.
    CulinaryDraftEditor(
        editor,
        screen.home.session,
        screen.offline,
        canSave,
        ink,
        accent,
        paddingValues.calculateBottomPadding(),
        controller,
    )
}
