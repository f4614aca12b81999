/*
 * Draws one tile in a culinary gallery grid for a slot. It derives a status tone from the
 * checkpoint's stock and photo, and that tone colours the layered border, the shadow and the
 * placeholder glyph. The top of the tile gets at most one badge, chosen by priority: a combined
 * weight badge when badge counters or a trial are present, otherwise a plain shipment, mean or
 * trial-weight badge. The bottom gets a stock badge. GalleryQuantityBadge turns a BigDecimal into
 * text, clamping very large and near-zero values, and renders it on one auto-sized line.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.math.RoundingMode
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

@Composable
fun CulinaryGalleryCard(
    slot: CulinarySlot,
    checkpoint: CulinaryHistoryCheckpoint?,
    shipment: BigDecimal?,
    mean: BigDecimal?,
    preview: ImageBitmap?,
    selectedColor: Color?,
    modifier: Modifier = Modifier,
    meanAdjusted: Boolean = false,
    shipmentBadge: CulinaryShipmentBadgeData? = null,
    showTrial: Boolean = false,
    onShipment: (() -> Unit)? = null,
    onMean: (() -> Unit)? = null
) {
    val dark = artDarkTheme()
    // Negative stock is treated as if no stock were recorded, so it never shows and never counts
    // as present.
    val stock = checkpoint?.stock?.takeIf { it.signum() >= 0 }
    val stockIsZero = stock?.signum() == 0
    // Slots that require stock show the bottom badge even with no value; the badge then reads "—".
    val showStock = slot.stockRequired || stock != null
    val hasPhoto = checkpoint?.photo != null || checkpoint?.localFile != null
    val missingTone = if (dark) Color(0xFFFFBB5C) else Color(0xFF9C4B0B)
    val warningTone = if (dark) Color(0xFFFF827B) else Color(0xFFBC2925)
    val okTone = if (dark) Color(0xFFA0B2F6) else Color(0xFF2B54C7)
    // Zero stock wins over everything else. For example, a photo plus a required stock of null
    // fails the okTone case and the warningTone case, so it lands on missingTone. No photo plus a
    // recorded required stock also falls through to missingTone.
    val tone = when {
        stockIsZero -> missingTone
        hasPhoto && (!slot.stockRequired || stock != null) -> okTone
        !hasPhoto && (!slot.stockRequired || stock == null) -> warningTone
        else -> missingTone
    }
    // The inner radius is 1dp smaller because the outer border is followed by 1dp padding, which
    // keeps the two outlines concentric.
    val shape = RoundedCornerShape(11.dp)
    val inner = RoundedCornerShape(10.dp)
    val border = selectedColor ?: Color(0xFF52575B)
    // A trial is only used when showTrial is set, even if the badge data carries one.
    val trial = if (showTrial) shipmentBadge?.trial else null
    // A badge whose quantity is null contributes no pending value, so shipment or mean decide what
    // is shown.
    val pendingQuantity = shipmentBadge?.takeIf { it.quantity != null }?.quantity
    // Priority is pending quantity, then recorded shipment, then mean.
    val displayed = pendingQuantity ?: shipment ?: mean
    val showShipment = displayed != null
    // Counters are the badge data only when it has a quantity; a non-null value here also implies
    // pendingQuantity is non-null.
    val counters = shipmentBadge?.takeIf { it.quantity != null }
    // 0.8064516 is 25/31, so the tile is slightly taller than wide.
    Box(
        modifier = modifier
            .aspectRatio(0.8064516f)
            .then(
                if (selectedColor == null) {
                    Modifier
                } else {
                    // A selected tile gets an outer glow in its selection colour at 58% alpha,
                    // drawn before the background so it sits behind the card.
                    Modifier.dropShadow(shape, Shadow(12.dp, border.copy(alpha = 0.58f)))
                }
            )
            .background(Color(0xFF272A2D), shape)
            .border(1.dp, border, shape)
            .padding(1.dp)
            .dropShadow(inner, Shadow(7.dp, tone.copy(alpha = 0.14f)))
            .background(tone.copy(alpha = 0.1f), inner)
            .border(if (slot.stockRequired) 1.4.dp else 1.dp, tone.copy(alpha = 0.46f), inner)
            .padding(if (slot.stockRequired) 1.4.dp else 1.dp)
    ) {
        if (preview != null) {
            Image(
                preview, null,
                Modifier
                    .fillMaxSize()
                    .padding(if (slot.stockRequired) 1.4.dp else 1.dp)
                    .clip(RoundedCornerShape(9.dp)),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(
                        top = when {
                            showShipment && trial != null -> 33.dp
                            showShipment -> 25.dp
                            trial != null -> 14.dp
                            else -> 0.dp
                        },
                        bottom = if (showStock) 25.dp else 0.dp
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The glyph colour depends only on zero stock and photo presence and ignores the
                // required-stock rule used for the border tone.
                ReportGlyph(
                    if (hasPhoto) '\uf3f6' else '\uf3f5',
                    if (stockIsZero) missingTone else if (hasPhoto) okTone else warningTone,
                    21
                )
            }
        }
        // The combined badge needs a value plus either counters or a trial; otherwise the plainer
        // branches below handle shipment, mean or trial alone.
        if (displayed != null && (counters != null || trial != null)) {
            val colors = kitchenColors(dark)
            // Neither a pending nor a recorded shipment: the badge shows the mean.
            val meanOnly = pendingQuantity == null && shipment == null
            // Without counters, for example a trial-only case, the shipment colour falls back to
            // the ok tone.
            val shipmentTone = counters?.let { data ->
                if (data.lockedNow()) colors.shipmentLocked else colors.shipment
            } ?: okTone
            // Period colour precedence: an editor present gives warning, then a positive preorder,
            // then a fixed blue for a shipment without counters, otherwise the shipment colour.
            val periodTone = when {
                counters?.editor != null -> colors.warning
                counters != null && counters.preorder.signum() > 0 -> colors.preorder
                counters == null && !meanOnly -> if (dark) Color(0xFF8BC8FF) else Color(0xFF155CA7)
                else -> shipmentTone
            }
            val weight = checkpointWeight(displayed)
            CulinaryWeightBadge(
                Modifier.align(Alignment.TopCenter).padding(horizontal = 2.dp, vertical = 3.dp),
                weight,
                if (meanOnly) null else "кг",
                stringResource(
                    id = if (meanOnly) R.string.culinary_history_mean else R.string.culinary_history_shipment,
                    weight
                ),
                dark,
                shipmentTone,
                periodTone,
                prefix = if (meanOnly) {
                    stringResource(R.string.culinary_mean_short)
                } else {
                    null
                },
                tap = if (meanOnly) onMean else onShipment,
                height = if (trial == null) 22.dp else 19.dp,
                trial = trial,
                adjustedMean = meanOnly && meanAdjusted
            )
        } else if (shipment != null) {
            GalleryQuantityBadge(
                shipment, okTone, if (dark) Color(0xFF8BC8FF) else Color(0xFF155CA7),
                dark, Modifier.align(Alignment.TopCenter), suffix = "кг"
            )
        } else if (mean != null) {
            GalleryQuantityBadge(
                mean, okTone, okTone, dark,
                Modifier.align(Alignment.TopCenter), "СИ", onTap = onMean, adjusted = meanAdjusted
            )
        } else if (trial != null) {
            CulinaryTrialWeight(
                trial.quantity,
                dark,
                Modifier.align(Alignment.TopCenter).padding(horizontal = 2.dp, vertical = 2.dp),
                compact = false
            )
        }
        if (showStock) {
            // A null stock renders as "—" in warning colour. The number turns green only when
            // stock is required and recorded, and zero stock drops the unit suffix.
            GalleryQuantityBadge(
                stock,
                if (stockIsZero) missingTone else if (stock != null) okTone else warningTone,
                if (slot.stockRequired && stock != null) {
                    if (dark) Color(0xFF90DEA7) else Color(0xFF176139)
                } else {
                    if (stockIsZero) missingTone else if (stock != null) okTone else warningTone
                },
                dark,
                Modifier.align(Alignment.BottomCenter),
                suffix = if (stockIsZero) null else "кг"
            )
        }
        // The dot appears only when the slot supports no-delivery and the checkpoint explicitly
        // sets it.
        if (slot.supportsNoDelivery && checkpoint?.noDelivery == true) {
            CulinaryNoDeliveryMark(Modifier.align(Alignment.TopEnd))
        }
    }
}

@Composable
private fun GalleryQuantityBadge(
    value: BigDecimal?,
    tint: Color,
    numberTint: Color,
    dark: Boolean,
    modifier: Modifier,
    prefix: String? = null,
    suffix: String? = null,
    onTap: (() -> Unit)? = null,
    adjusted: Boolean = false
) {
    val shape = RoundedCornerShape(5.dp)
    // Magnitudes of 1E+15 or more render as "—", and magnitudes below 0.005 render as "0". Other
    // values are rounded HALF_UP to two places before formatting, so 2.345 becomes 2.35.
    val text = value
        ?.takeIf { it.abs() < largestGalleryQuantity }
        ?.let {
            if (it.abs() < halfGalleryUnit) "0" else culinaryWeight(it.setScale(2, RoundingMode.HALF_UP))
        } ?: "—"
    // Adjusted styling replaces both the tint and the near-opaque plain background.
    val foreground = if (adjusted) culinaryMeanRuleInk(dark) else tint
    val background = if (adjusted) culinaryMeanRuleFill(dark) else (if (dark) Color.Black else Color.White).copy(alpha = 0.94f)
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 3.dp)
            .height(22.dp)
            .background(background, shape)
            .border(1.dp, foreground.copy(alpha = 0.4f), shape)
            .then(if (onTap == null) Modifier else Modifier.clickable(role = Role.Button, onClick = onTap))
            .padding(horizontal = 1.dp),
        contentAlignment = Alignment.Center
    ) {
        // Single-line text shrinks in 0.25sp steps between 8sp and 16sp to fit the 22dp-high
        // badge.
        BasicText(
            text = buildAnnotatedString {
                if (prefix != null) {
                    withStyle(SpanStyle(fontSize = 0.6875.em)) { append("$prefix ") }
                }
                // Only the number span uses numberTint; the prefix and suffix take the style's
                // foreground colour at 0.6875em.
                withStyle(SpanStyle(color = if (adjusted) foreground else numberTint)) { append(text) }
                if (suffix != null) withStyle(SpanStyle(fontSize = 0.6875.em)) { append(" $suffix") }
            },
            style = TextStyle(
                color = foreground,
                fontWeight = FontWeight.Bold,
                fontSynthesis = FontSynthesis.Weight,
                fontFamily = galleryLabelFont
            ),
            softWrap = false,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(8.sp, 16.sp, 0.25.sp)
        )
    }
}

/**
 * A 9dp circle with a white ring, in the platform-style red for the current theme.
 */
@Composable fun CulinaryNoDeliveryMark(modifier: Modifier) =
    Box(
        modifier
            .size(9.dp)
            .background(Color(if (artDarkTheme()) 0xFFFF453A else 0xFFFF3B30), CircleShape)
            .border(1.dp, Color.White, CircleShape)
    )

/**
 * Upper bound on displayable magnitudes; larger values show as a dash.
 */
private val largestGalleryQuantity = "1E+15".toBigDecimal()
/**
 * Magnitudes below this show as "0".
 */
private val halfGalleryUnit = "0.005".toBigDecimal()

val galleryLabelFont = FontFamily(Font(R.font.montserrat_regular))
