/*
 * Renders the empty state of the culinary preorders list inside a PreorderPanel: a centered icon
 * badge, a bold title, a hint line, and an add button shown only when canCreate is true, which
 * calls create when tapped.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun EmptyPreorders(colors: PreorderColors, canCreate: Boolean, create: () -> Unit) {
    PreorderPanel(colors) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With Top arrangement, the fixed spacers set the vertical rhythm: 18dp, the badge
            // sized by its second argument 62, 18dp, the title, 9dp, then the hint.
            Spacer(Modifier.height(18.dp))
            PreorderIconBadge(colors.accent, 62)
            Spacer(Modifier.height(18.dp))
            PreorderText(
                label = stringResource(R.string.culinary_preorders_empty),
                color = colors.title,
                size = 20,
                height = 24,
                weight = FontWeight.Bold,
                align = TextAlign.Center,
            )
            Spacer(Modifier.height(9.dp))
            PreorderText(
                label = stringResource(R.string.culinary_preorders_empty_hint),
                color = colors.secondary,
                size = 16,
                height = 22.4,
                align = TextAlign.Center,
            )
            // When canCreate is false, the column ends right after the hint with no trailing gap;
            // when true, it adds 22dp above the button and 8dp below it.
            if (canCreate) {
                Spacer(Modifier.height(22.dp))
                // Modifier order matters here: clip comes before background so both the fill and
                // the click ripple follow the 15dp corners, and padding comes after clickable so
                // the padded area is also tappable.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(colors.action)
                        .clickable(role = Role.Button, onClick = create)
                        .padding(horizontal = 18.dp, vertical = 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label is fixed to white rather than taken from colors.
                    PreorderText(
                        label = stringResource(R.string.culinary_preorders_add),
                        color = Color.White,
                        size = 17,
                        height = 21,
                        weight = FontWeight.SemiBold,
                        align = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
