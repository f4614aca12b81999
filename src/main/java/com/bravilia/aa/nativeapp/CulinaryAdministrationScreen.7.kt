/*
 * Draws a collapsible administration section. CulinaryAdminSection holds the expanded flag and
 * turns it into an expanded or collapsed label, then passes both to CulinaryAdminSectionContent
 * inside a PreorderPanel. The content function flips that same MutableState when the header is
 * clicked, and it composes the description and body only while the flag is true.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Collapsible section body: a clickable header row that toggles [expandedState],
 * followed by the optional description and [content] while expanded.
 */
@Composable
internal fun CulinaryAdminSectionContent(
    stateDescriptionText: String,
    expandedState: MutableState<Boolean>,
    badge: Char,
    colors: PreorderColors,
    titleRes: Int,
    subtitleRes: Int?,
    descriptionRes: Int?,
    content: @Composable () -> Unit,
) {
    // Delegating to the caller's MutableState means toggling here updates the flag that
    // CulinaryAdminSection reads, so its state label recomposes too.
    var expanded by expandedState
    // The whole header row is the click target, at least 80dp tall. clickable comes before
    // padding, so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .semantics { stateDescription = stateDescriptionText }
            .clickable(role = Role.Button) { expanded = !expanded }
            .padding(horizontal = 18.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CulinaryAdminBadge(badge, colors.accent, 38)
        // weight(1f) lets the title column take the leftover width, which pushes the chevron to
        // the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            PreorderText(
                stringResource(titleRes),
                colors.title,
                19,
                24,
                weight = FontWeight.SemiBold,
            )
            // With no subtitle, no second text line is emitted.
            if (subtitleRes != null) {
                PreorderText(stringResource(subtitleRes), colors.secondary, 14, 18)
            }
        }
        // Chevron glyph flips with the expanded state
        ReportGlyph(if (expanded) '\uf5e5' else '\uf5d5', colors.accent, 16, Modifier, false)
    }
    // The body leaves composition when collapsed, so plain remember state inside content starts
    // over on each expand.
    if (expanded) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (descriptionRes != null) {
                PreorderText(stringResource(descriptionRes), colors.secondary, 15, 21)
            }
            content()
        }
    }
}

/** A collapsible administration section: its title, [hint] while expanded and the [subtitle] under the title. */
@Composable
internal fun CulinaryAdminSection(
    title: Int,
    icon: Char,
    colors: PreorderColors,
    hint: Int? = null,
    subtitle: Int? = null,
    content: @Composable () -> Unit,
) {
    // Keyed by title, the flag starts collapsed, survives configuration changes, and resets if a
    // different title resource is passed.
    val expanded = rememberSaveable(title) { mutableStateOf(false) }
    // Reading expanded.value here makes this function recompose on every toggle.
    val stateLabel = stringResource(if (expanded.value) R.string.culinary_admin_expanded else R.string.culinary_admin_collapsed)
    PreorderPanel(colors, padding = 0.dp) {
        // Positional order matters: subtitle fills subtitleRes and hint fills descriptionRes.
        CulinaryAdminSectionContent(stateLabel, expanded, icon, colors, title, subtitle, hint, content)
    }
}
