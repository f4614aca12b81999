/*
 * Draws a dish's planned weight as a tinted rounded pill inside a row, with an optional trial
 * weight above it and an optional struck-through weight below it. The dish's change status, its
 * approved change and its shipment lock pick the tint. The two optional callbacks decide what the
 * pill does on tap. When both callbacks are given, a second narrow tap target beside the pill
 * opens editing, because the pill's own tap then goes to the history.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Poids prévu d'un plat : poids servi sur un fond teinté, avec en dessous le poids
 * refusé ou le poids précédent d'un changement validé, barré. Le tap ouvre
 * l'historique s'il existe, sinon la modification ; quand les deux sont proposés,
 * un glyphe de report cliquable ouvre la modification.
 */
@Composable
internal fun RowScope.KitchenPlanWeight(
    dish: KitchenDish,
    hasPreorder: Boolean,
    colors: KitchenColors,
    edit: (() -> Unit)?,
    history: (() -> Unit)?,
) {
    val change = dish.change
    // Both flags are false when the dish has no change.
    val pending = change?.status == KitchenWeightStatus.Pending
    val rejected = change?.status == KitchenWeightStatus.Rejected
    // Uses compareTo rather than equality, so weights that compare equal count as unchanged; with
    // no approved change this is false.
    val priceChanged = dish.approved?.let { it.previous.compareTo(it.proposed) != 0 } == true
    val nowMs = System.currentTimeMillis()
    // The first matching branch wins: an edited shipment or a changed approved weight warns even
    // when the lock applies, and a pending change warns only when there is no lock.
    val acentColor = when {
        dish.shipmentEdited || priceChanged -> colors.warning
        dish.shipmentLock?.lockedAt(1000 * nowMs) == true -> colors.shipmentLocked
        pending && dish.shipmentLock == null -> colors.warning
        else -> colors.shipment
    }
    // A refused change strikes through its proposed weight, otherwise an approved change strikes
    // through its previous one; null hides the second line.
    val priceWeight = if (rejected) change?.proposed else dish.approved?.previous
    // History takes the pill's tap over editing whenever both exist.
    val tap = history ?: edit
    // Without any tap the pill is not clickable; with one it gets a 44 dp minimum height as a
    // touch target.
    val rowBase = if (tap == null) {
        Modifier.padding(top = 4.dp)
    } else {
        Modifier.heightIn(min = 44.dp).clickable(role = Role.Button, onClick = tap)
    }
    // With the glyph beside it, the pill takes a weight without filling, so it shrinks only as
    // needed to leave room for the 28 dp glyph.
    val rowModifier = if (history != null && edit != null) {
        rowBase.weight(1f, fill = false)
    } else {
        rowBase
    }
    Box(modifier = rowModifier, contentAlignment = Alignment.CenterEnd) {
        // The tint is stronger (0.25 alpha) while a change is pending or approved, and faint (0.1)
        // otherwise.
        Column(
            modifier = Modifier
                .background(
                    acentColor.copy(
                        alpha = if (pending || dish.approved != null) 0.25f else 0.1f,
                    ),
                    RoundedCornerShape(9.dp),
                )
                .padding(horizontal = 8.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Shown when only store trials exist too, in which case the quantity passed is null.
            if (dish.trial != null || dish.trialStores != null) {
                CulinaryTrialWeight(dish.trial?.quantity, colors.dark)
            }
            Text(
                kitchenWeightLabel(dish.weight),
                color = if (history != null) {
                    colors.preorder
                } else {
                    kitchenShipmentNumberColor(colors, hasPreorder, dish.shipmentEdited)
                },
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 23.sp,
            )
            // Poids refusé ou poids précédent d'un changement validé, barré sous le poids servi.
            if (priceWeight != null) {
                val priceLabel = kitchenWeightLabel(priceWeight)
                // Screen readers hear the weight framed as refused or as prior, matching the case
                // chosen above.
                val accessibleLabel = stringResource(
                    if (rejected) R.string.kitchen_weight_refused else R.string.kitchen_weight_prior,
                    priceLabel,
                )
                Text(
                    priceLabel,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        contentDescription = accessibleLabel
                    },
                    color = if (rejected) colors.secondary else colors.accent,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
        }
    }
    // Only here can editing be reached when history exists.
    if (history != null && edit != null) {
        val reportLabel = stringResource(R.string.kitchen_weight_title)
        Box(
            modifier = Modifier
                .size(width = 28.dp, height = 44.dp)
                .semantics(mergeDescendants = false) { contentDescription = reportLabel }
                .clickable(role = Role.Button, onClick = edit),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph('\uf37e', colors.accent, 16, Modifier, false)
        }
    }
}
