/*
 * Renders the header row of a kitchen dish card: a title and subtitle block, an optional
 * KitchenPlanWeight control when a dish is present, and a rotating glyph. Both the text block and
 * the glyph box call the same onToggle, so tapping either one expands or collapses the card. Taps
 * and long presses on the plan control go to their own callbacks. The glyph's angle and its spoken
 * label follow the expanded flag, which the caller owns and passes in.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun KitchenDishCardBody(
    dish: KitchenDish?,
    title: String,
    subtitle: String,
    done: Boolean,
    expanded: Boolean,
    items: List<KitchenQueueItem>,
    colors: KitchenColors,
    scope: BoxWithConstraintsScope,
    onToggle: () -> Unit,
    onPlanClick: () -> Unit,
    onPlanLongClick: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The weight(1f) makes the column take all width left after the plan control and the 30dp
        // toggle box. The 44dp minimum height keeps the tap target usable even when the text is
        // short.
        Column(
            Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .clickable(role = Role.Button, onClick = onToggle),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                title,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                lineHeight = 24.sp,
                color = colors.ink,
            )
            Text(
                subtitle,
                fontSize = 15.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.Normal,
                color = colors.secondary,
                modifier = Modifier
                    .padding(top = 2.dp),
            )
        }
        // When dish is null, the spacer and the plan control are left out, so the text column
        // stretches up to the toggle box.
        if (dish != null) {
            Spacer(Modifier.width(8.dp))
            // The plan control is capped at 46% of the measured max width; for example, a 360dp
            // card allows at most about 165.6dp, so the title column always keeps some room.
            Row(
                Modifier.widthIn(max = scope.maxWidth * 0.46f),
                verticalAlignment = Alignment.Top,
            ) {
                // busy is true whenever any queue item exists; here items is used only for this
                // flag.
                KitchenPlanWeight(dish, busy = items.isNotEmpty(), colors = colors, onClick = onPlanClick, onLongClick = onPlanLongClick)
            }
        }
        // Animates between 0 and 180 degrees over 180 ms, and the glyph's rotate modifier reads
        // this value, so the glyph flips whenever expanded changes.
        val rotation by animateFloatAsState(
            targetValue = if (expanded) 180f else 0f,
            animationSpec = tween(durationMillis = 180),
            label = "dish expansion",
        )
        val expansionDescription = stringResource(if (expanded) R.string.kitchen_collapse else R.string.kitchen_expand)
        // The semantics modifier is remembered per description, so it is rebuilt only when
        // expanded switches the label between collapse and expand.
        val expansionSemantics = remember(expansionDescription) { Modifier.semantics { contentDescription = expansionDescription } }
        Box(
            Modifier
                .size(width = 30.dp, height = 44.dp)
                .then(expansionSemantics)
                .clickable(role = Role.Button, onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph colour shows completion (the success colour when done) and does not depend
            // on expansion.
            ReportGlyph('\uf5d5', if (done) colors.success else colors.secondary, size = 14, modifier = Modifier.rotate(rotation), false)
        }
    }
}
