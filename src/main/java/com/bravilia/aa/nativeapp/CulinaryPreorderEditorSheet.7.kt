package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun PreorderAction(
    label: String,
    ink: Color,
    surface: Color,
    radius: Dp,
    size: Int,
    line: Int,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    horizontal: Dp,
    vertical: Dp,
    selected: Boolean? = null,
    onClick: () -> Unit
) {
    // A null selected gives a plain button; any Boolean uses selectable so accessibility services
    // also report the selected state.
    var interactionMod = if (selected == null) {
        Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
    } else {
        Modifier.selectable(selected = selected, enabled = enabled, role = Role.Button, onClick = onClick)
    }
    // Clip comes before background and the click modifier so both the fill and the ripple are
    // rounded, and padding comes last so the whole padded area responds to taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(radius))
            .background(surface)
            .then(interactionMod)
            .padding(horizontal = horizontal, vertical = vertical),
        contentAlignment = Alignment.Center
    ) {
        // A disabled label keeps 45% of its own alpha, so 1.0 becomes 0.45 and 0.8 becomes 0.36.
        PreorderText(label, ink.copy(alpha = if (enabled) ink.alpha else ink.alpha * 0.45f), size, line, weight = FontWeight.SemiBold, align = TextAlign.Center)
    }
}

@Composable
private fun CulinaryPreorderChoiceSheet(
    title: String,
    rows: List<CulinaryPreorderChoice>,
    windowHeight: Dp,
    colors: PreorderColors,
    onClose: () -> Unit,
    onSelect: (String) -> Unit
) {
    val query = rememberSaveable { mutableStateOf("") }
    // Title and id are joined with a space, so a query spanning both can match, and an empty query
    // keeps every row.
    val visible = rows.filter { choice ->
        "${choice.title} ${choice.id}".contains(query.value, ignoreCase = true)
    }
    // The sheet is 84% of the window height, so 800dp gives 672dp.
    PreorderSheet(height = windowHeight * 0.84f, pad = 24.dp, surface = colors.background, colors = colors, onClose = onClose) {
        PreorderTitle(title, colors)
        CulinaryPreorderTextInput(query, colors, "Search choices")
        SpaceH(8.dp)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            visible.forEach { choice ->
                PreorderCard(onClick = { onSelect(choice.id); onClose() }, colors = colors, surface = colors.cardSoft, stroke = colors.line, radius = 12.dp, pad = 10.dp) {
                    PreorderText(choice.title, colors.text, 13, weight = FontWeight.SemiBold)
                    PreorderText(choice.id, colors.muted, 10)
                }
                SpaceH(6.dp)
            }
        }
        SpaceH(8.dp)
        PreorderButton("Close", true, colors, onClose)
    }
}
