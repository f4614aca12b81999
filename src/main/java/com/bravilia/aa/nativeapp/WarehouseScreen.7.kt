package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val pickingOrange = Color(0xFFEF861C)
private val pickingBlue = Color(0xFF007AFF)

// One picking item: quantity, article, source, manager and the collect actions.
@Composable
private fun PickingCard(
    item: PickingItem,
    snapshot: PickingSnapshot,
    onCollect: (Boolean) -> Unit,
) {
    val p = TaskPalette(artDarkTheme())
    val ink = p.ink
    val muted = p.muted
    // "yyyy-MM-ddTHH:mm..." is shown as "dd.MM · HH:mm"; shorter values are shown as they are
    val checkedAt = item.checkedAt.let {
        // Requires at least 16 characters so that substring(11, 16) cannot throw. It takes the day
        // from characters 8–9, the month from 5–6 and the time from 11–15.
        if (it.length >= 16) "${it.substring(8, 10)}.${it.substring(5, 7)} · ${it.substring(11, 16)}" else it
    }
    // A pending local edit overrides the server's collected value until it is resolved.
    val pending = snapshot.pending[item.id]
    val collected = pending?.desired ?: item.collected
    // A conflicting pending edit locks both actions, even when the snapshot allows collecting.
    val locked = !snapshot.canCollect || pending?.conflict == true
    Column(
        Modifier.fillMaxWidth()
            .then(warehouseCardSurface(p))
            .padding(17.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                item.name,
                modifier = Modifier.weight(1f),
                color = ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.7.sp,
            )
            Column(
                Modifier.background(pickingOrange.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("${item.quantity}", color = pickingOrange, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.picking_pieces), color = pickingOrange, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(7.dp))
        // A null or empty barcode falls back to the article-only label.
        Text(
            if (item.barcode.isNullOrEmpty()) stringResource(R.string.picking_article_short, item.article)
            else stringResource(R.string.picking_article_barcode, item.article, item.barcode),
            color = muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only the exact source "illiquids" gets that label. Any other value, including null,
            // shows the no-sales label.
            Text(
                stringResource(if (item.source == "illiquids") R.string.picking_illiquids else R.string.picking_no_sales),
                modifier = Modifier.background(pickingBlue.copy(alpha = 0.08f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = pickingBlue,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(checkedAt, color = muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(5.dp))
        // A null manager still renders an empty line, which keeps the card height stable.
        Text(item.manager ?: "", color = muted, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        // ДОБАВИЛИ! / НЕ ДОБАВИЛИ
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // collected may be null, and then neither action is selected. Both actions are
            // disabled together while the card is locked.
            PickingAction(true, collected == true, !locked, Modifier.weight(1f)) { onCollect(true) }
            PickingAction(false, collected == false, !locked, Modifier.weight(1f)) { onCollect(false) }
        }
        // The footer appears for a local pending edit or for a server-side picker. A pending edit
        // takes priority over pickedBy.
        if (pending != null || item.pickedBy != null) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // A muted glyph marks a server-recorded picker, and an orange glyph marks a local
                // edit.
                ReportGlyph(
                    if (pending == null) '\uf3fe' else '\uf8c6',
                    if (pending == null) muted else pickingOrange,
                    13,
                )
                Text(
                    when {
                        // The conflict check must stay before the plain pending check, because a
                        // conflicting edit is also non-null.
                        pending?.conflict == true -> stringResource(R.string.picking_card_conflict)
                        pending != null -> stringResource(R.string.picking_saved_locally)
                        else -> item.pickedBy ?: ""
                    },
                    color = muted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun PickingAction(
    collect: Boolean,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val out = ArtTheme.outline()
    val main = if (collect) "ДОБАВИЛИ!" else "НЕ ДОБАВИЛИ"
    val sub = if (collect) "Собрал" else "Показать позже"
    val collor = if (collect) ENERGY_ORANGE else ELECTRIC_BLUE
    val art = if (collect) ArtGlyphs.SUCCESS else ArtGlyphs.OFFLINE
    // Disabled is checked first, so a selected action on a locked card is drawn dimmed rather than
    // in its accent color.
    val ink = when {
        !enabled -> ArtTheme.w35()
        selected -> collor
        else -> ArtTheme.op()
    }
    // clickable comes before padding, so the padded area also accepts taps. A disabled action gets
    // no click handler at all.
    Box(
        modifier = modifier.heightIn(min = 50.dp)
            .offsetShadow(
                offset = (-3).dp,
                radius = 20.dp,
                color = if (selected) collor.copy(alpha = 0.3f) else out.copy(alpha = 0.42f),
                cornerRadius = 20.dp,
            )
            .then(if (selected) Modifier.vivid(20.dp, 14.dp) else Modifier)
            .background(
                Brush.verticalGradient(
                    listOf(
                        when {
                            // A disabled action gets a surface fill, which replaces the selected
                            // tint.
                            !enabled -> ArtTheme.surface()
                            selected -> collor.copy(alpha = 0.22f)
                            else -> Color.Transparent
                        },
                        Color.Transparent,
                    )
                ),
                RoundedCornerShape(20.dp),
            )
            .border(1.dp, if (selected) collor.copy(alpha = 0.58f) else out.copy(alpha = 0.78f), RoundedCornerShape(20.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // The text block is shared by both layouts. Its alignment follows the same collect flag as
        // the surrounding layout.
        val textBlock: @Composable () -> Unit = {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = if (collect) Alignment.Start else Alignment.CenterHorizontally,
            ) {
                Text(
                    main,
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = if (collect) TextAlign.Start else TextAlign.Center,
                )
                // Helper text is kept to a single line.
                Text(
                    sub,
                    color = if (enabled) ArtTheme.w65() else ArtTheme.w35(),
                    fontSize = 11.sp,
                    textAlign = if (collect) TextAlign.Start else TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The collect action puts its glyph beside start-aligned text. The other action stacks a
        // centered glyph above centered text.
        if (collect) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ArtGlyph(art, ink, 14)
                textBlock()
            }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                ArtGlyph(art, ink, 14)
                Spacer(Modifier.height(5.dp))
                textBlock()
            }
        }
    }
}
