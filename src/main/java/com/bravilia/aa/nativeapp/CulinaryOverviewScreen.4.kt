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

@Composable
private fun LazyItemScope.culinaryOverviewScreenStoresRow(theme: Color, controller: SessionViewModel, screen: SessionScreen.Culinary, access: State<CulinaryAccess>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(R.string.culinary_stores),
            modifier = Modifier.weight(1f).padding(bottom = 6.dp),
            color = theme,
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
        )
        val hasStoresAccess = access.value.viewDishes
        // The refresh button appears only with viewDishes access.
        if (hasStoresAccess) {
            // It is disabled while the screen is refreshing, so a second check cannot start before
            // the first ends.
            TextButton(
                onClick = remember(controller) { controller::checkStores },
                enabled = !screen.refreshing,
            ) { Text(stringResource(R.string.refresh_dishes)) }
        }
    }
}

@Composable
private fun culinaryOverviewScreenDraftEditor(editor: CulinaryEditor, screen: SessionScreen.Culinary, canSave: Boolean, ink: Color, accent: Color, paddingValues: PaddingValues, controller: SessionViewModel) {
    // Only the bottom inset is passed on to the editor.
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

// Steps the colour towards the target until its luminance reaches the limit.
fun culinaryTint(base: Color, towards: Color, limit: Float): Color {
    var color = base
    // Any target other than pure white is treated as darkening, so the loop stops once luminance
    // falls to the limit; a base already past the limit is returned unchanged.
    while (if (towards == Color.White) color.luminance() < limit else color.luminance() > limit) {
        // Each step closes 12% of the remaining gap, so the loop ends only if the target's own
        // luminance lies beyond the limit.
        color = lerp(color, towards, 0.12f)
    }
    return color
}

@Composable
private fun CulinarySearchField(query: String, change: (String) -> Unit, stores: Boolean, ink: Color, dark: Boolean, accent: Color) {
    val focusRequester = remember { FocusRequester() }
    val placeholder = stringResource(if (stores) R.string.store else R.string.product_query)
    val hintColor = Color(if (dark) 0x99EBEBF5 else 0x993C3C43)
    val rowBackground = Color(if (dark) 0x3D767680 else 0x1E767680)
    // The placeholder doubles as the field's description, so it is still announced once typed text
    // hides it.
    BasicTextField(
        value = query,
        onValueChange = change,
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            .focusRequester(focusRequester).semantics { contentDescription = placeholder },
        singleLine = true,
        textStyle = TextStyle(color = ink, fontSize = 17.sp),
        cursorBrush = SolidColor(accent),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier.fillMaxWidth().background(rowBackground, MaterialTheme.shapes.extraLarge).padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = null,
                    tint = hintColor,
                    modifier = Modifier.padding(end = 10.dp).size(20.dp),
                )
                Box(modifier = Modifier.weight(1f)) {
                    // The Box stacks the placeholder under the inner field, and it is drawn only
                    // while the query is empty.
                    if (query.isEmpty()) Text(
                        text = placeholder,
                        color = hintColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Normal,
                    )
                    innerTextField()
                }
                if (query.isNotEmpty()) {
                    // Clearing goes through the caller's change callback, so the caller's query
                    // state stays the only source of the text.
                    IconButton(onClick = { change("") }) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                            tint = hintColor,
                        )
                    }
                }
            }
        },
    )
    // This runs after the first composition, when the field exists to take focus; the remembered
    // requester key keeps it from running again on recomposition.
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
}
