/*
 * Builds the culinary administration UI in Compose: a means panel plus two lazy-list sections, one
 * for display history and one for role access. Each part reads a
 * SessionScreen.CulinaryAdministration snapshot and sends edits back through SessionViewModel
 * methods, with editable controlling whether inputs accept changes. Numeric rows come from
 * CulinaryAdminFields, driven by a list of CulinaryControlField entries and the shared
 * model::changeCulinaryControl callback.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Carry field, the "show means to users" toggle, minimum/threshold fields and the formula note.
@Composable
internal fun CulinaryMeansFields(
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    colors: PreorderColors,
    model: SessionViewModel,
) {
    // remember(model) keeps the same bound function reference across recompositions until model
    // changes, so the child gets a stable callback.
    CulinaryAdminFields(
        listOf(CulinaryControlField.Carry),
        administration.input,
        editable,
        colors,
        remember(model) { model::changeCulinaryControl },
    )
    val toggleLabel = stringResource(R.string.culinary_admin_show_means)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Modifier.weight(1f) lets the label take the leftover row width, which pushes the toggle
        // to the end.
        PreorderText(toggleLabel, colors.title, 17, 21, Modifier.weight(1f), FontWeight.Medium)
        MobileToggle(
            toggleLabel,
            administration.showMeansToUsers,
            editable,
            artDarkTheme(),
            Color(0xFF34C759),
            remember(model) { model::changeCulinaryMeanVisibility },
        )
    }
    HorizontalDivider(
        Modifier.padding(vertical = 3.dp),
        thickness = 0.6.dp,
        color = colors.border.copy(alpha = 0.5f),
    )
    // Minimum and Threshold are drawn as a separate group after the divider, while Carry stays
    // above the toggle.
    CulinaryAdminFields(
        listOf(CulinaryControlField.Minimum, CulinaryControlField.Threshold),
        administration.input,
        editable,
        colors,
        remember(model) { model::changeCulinaryControl },
    )
    // Modifier order matters: the first padding adds a 12dp gap outside the rounded background,
    // and the last padding insets the text 13dp inside it.
    PreorderText(
        stringResource(R.string.culinary_admin_formula),
        colors.title,
        16,
        23.2,
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .background(colors.background, RoundedCornerShape(13.dp))
            .padding(13.dp),
    )
}

/**
 * Adds exactly one item to the enclosing lazy list, so it must be called from lazy-list content.
 */
internal fun LazyListScope.CulinaryDisplaySection(
    colors: PreorderColors,
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    model: SessionViewModel,
) {
    item {
        CulinaryAdminSection(
            R.string.culinary_admin_display,
            '\uf6e8',
            colors,
        ) {
            CulinaryHistoryFields(administration, editable, colors, model)
        }
    }
}

@Composable
private fun CulinaryHistoryFields(
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    colors: PreorderColors,
    model: SessionViewModel,
) {
    CulinaryAdminFields(
        listOf(CulinaryControlField.HistoryDays),
        administration.input,
        editable,
        colors,
        remember(model) { model::changeCulinaryControl },
    )
}

/**
 * Takes no editable flag and passes administration.home.session straight to the access panel.
 */
internal fun LazyListScope.CulinaryAccessSection(
    colors: PreorderColors,
    administration: SessionScreen.CulinaryAdministration,
    model: SessionViewModel,
) {
    item {
        CulinaryAdminSection(
            R.string.culinary_admin_access,
            '\uf4c8',
            colors,
        ) {
            CulinaryRoleAccessPanel(administration.home.session, colors, model)
        }
    }
}
