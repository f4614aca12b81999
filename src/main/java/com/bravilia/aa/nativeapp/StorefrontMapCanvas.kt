/*
 * Draws a zoomable storefront floor plan in Compose and turns taps, long presses and pinch or pan
 * gestures into callbacks. StorefrontMapCanvas first computes non-overlapping labels, then paints
 * a dark fill, then either a generated blueprint backdrop or the background image, then every
 * element in document.drawingOrder, and finally the labels. StorefrontMapTransform works in dp:
 * pointer pixels are divided by density before use, and its output rectangles are multiplied by
 * density through pixels() before drawing. Hit-testing inverts the transform and picks the last
 * interactive element in drawing order, which is the one painted on top. Each label also gets an
 * invisible Box with button semantics so accessibility services can open the cell.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Fill and edge colour per element kind. drawMapCell reads this with getValue, which throws for a
 * kind absent here; Landmark has no entry because it is drawn before the lookup.
 */
private val mapStyles = mapOf(
    StorefrontMapKind.Shelf to StorefrontMapStyle(Color.White, Color(0xFFC9C2B3)),
    StorefrontMapKind.Cold to StorefrontMapStyle(Color(0xFFDCEBF7), Color(0xFF4A90D9)),
    StorefrontMapKind.Addon to StorefrontMapStyle(Color(0xFFF7E7C8), Color(0xFFD9A534)),
    StorefrontMapKind.Freezer to StorefrontMapStyle(Color(0xFFD6F0F2), Color(0xFF18A5B8)),
    StorefrontMapKind.Checkout to StorefrontMapStyle(Color(0xFFF59E0B), Color(0xFFB45309)),
    StorefrontMapKind.Equipment to StorefrontMapStyle(Color(0xFFE6E2D8), Color(0xFF9A927F)),
    StorefrontMapKind.Door to StorefrontMapStyle(Color(0xFF0D1219), Color(0xFF3A4757)),
    StorefrontMapKind.Wall to StorefrontMapStyle(Color(0xFF2A2F38), Color(0xFF2A2F38)),
    StorefrontMapKind.Zone to StorefrontMapStyle(Color(0x14486074), Color(0x22486074)),
)

/**
 * Recency colour, used both for the heat fill at 50% alpha and for the dot beside each label's
 * code.
 */
val StorefrontMapRecency.tint: Color
    get() = when (this) {
        StorefrontMapRecency.Fresh -> Color(0xFF22C55E)
        StorefrontMapRecency.Due -> Color(0xFFF59E0B)
        StorefrontMapRecency.Overdue -> Color(0xFFEF4444)
    }

/**
 * The cells map is keyed by element id, and flashing is the id of one element whose edge is
 * highlighted. The Boolean passed to open is false for a tap or an accessibility click and true
 * for a long press.
 */
@Composable
fun StorefrontMapCanvas(
    document: StorefrontMapDocument,
    cells: Map<Int, StorefrontMapCell>,
    image: ImageBitmap?,
    viewport: Size,
    transform: StorefrontMapTransform,
    fitScale: Float,
    dark: Boolean,
    heat: Boolean,
    filter: StorefrontMapFilter,
    flashing: Int?,
    modifier: Modifier = Modifier,
    updateTransform: (StorefrontMapTransform) -> Unit,
    open: (StorefrontMapElement, Boolean) -> Unit,
) {
    val density = LocalDensity.current.density
    val measurer = rememberTextMeasurer(256)
    // The pointerInput blocks restart only when document or density change, so they read transform
    // and callbacks through these holders to see the current values without restarting the gesture
    // detectors.
    val latestTransform = rememberUpdatedState(transform)
    val latestOpen = rememberUpdatedState(open)
    val latestUpdateTransform = rememberUpdatedState(updateTransform)
    // Computed on every recomposition and shared by the canvas drawing and the semantics boxes, so
    // both use the same bounds.
    val labels = mapLabels(cells.values, viewport, transform, fitScale)
    Box(
        modifier
            .clipToBounds()
            .pointerInput(document, density) {
                // Centroid and pan arrive in pixels and are divided by density to reach the
                // transform's dp units; the rotation argument is ignored.
                detectTransformGestures { centroid, pan, zoom, _ ->
                    latestUpdateTransform.value(latestTransform.value.gesture(centroid / density, pan / density, zoom))
                }
            }
            .pointerInput(document, density) {
                detectTapGestures(onTap = { hit(latestTransform, density, document, latestOpen, it, false) }, onLongPress = { hit(latestTransform, density, document, latestOpen, it, true) })
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawRect(Color(0xFF0C2C50))
            val background = document.background
            // The backdrop covers the document bounds grown by 14 units on each side. When a
            // background is set but its image is still null, only the flat fill shows under the
            // elements.
            if (background == null) drawStorefrontBlueprint(Rect(Offset.Zero, document.size).inflate(14f), transform)
            else if (image != null) {
                val rect = pixels(transform.rect(background.rect), density)
                // Width and height are rounded and kept at least 1 pixel. The 0.88 alpha in dark
                // mode lets the darker fill below show through.
                drawImage(
                    image,
                    dstOffset = IntOffset(rect.left.roundToInt(), rect.top.roundToInt()),
                    dstSize = IntSize((rect.right - rect.left).roundToInt().coerceAtLeast(1), (rect.bottom - rect.top).roundToInt().coerceAtLeast(1)),
                    alpha = if (dark) 0.88f else 1f,
                    filterQuality = FilterQuality.Medium
                )
            }
            // Later elements paint over earlier ones; hit() relies on the same order to choose the
            // topmost element.
            document.drawingOrder.forEach { element ->
                drawMapCell(element, cells[element.id], transform, measurer, dark, heat, filter, flashing == element.id)
            }
            labels.forEach { drawMapLabel(it, measurer) }
        }
        // Invisible boxes placed at each label's dp bounds; clicking one opens the cell as a tap,
        // not a long press.
        labels.forEach { label ->
            Box(
                Modifier
                    .absoluteOffset(label.bounds.left.dp, label.bounds.top.dp)
                    .size((label.bounds.right - label.bounds.left).dp, (label.bounds.bottom - label.bounds.top).dp)
                    .semantics(mergeDescendants = false) {
                        role = Role.Button
                        contentDescription = label.cell.element.title
                        onClick { open(label.cell.element, false); true }
                    }
            )
        }
    }
}

// Opens the topmost interactive element under the pointer, in document coordinates.
private fun hit(
    transform: State<StorefrontMapTransform>,
    density: Float,
    document: StorefrontMapDocument,
    open: State<(StorefrontMapElement, Boolean) -> Unit>,
    offset: Offset,
    flag: Boolean,
) {
    // original() maps the dp point back to document coordinates. lastOrNull returns the topmost
    // matching interactive element, and nothing is opened when none contains the point.
    transform.value.original(offset / density).let { point ->
        document.drawingOrder.lastOrNull { it.kind.interactive && point in it.rect }
            ?.let { open.value(it, flag) }
    }
}

/**
 * Scales every edge by density, e.g. a dp rect from (10,20) to (30,40) at density 2 becomes
 * (20,40) to (60,80).
 */
private fun pixels(rect: Rect, density: Float) = Rect(
    Offset(rect.left * density, rect.top * density),
    Size((rect.right - rect.left) * density, (rect.bottom - rect.top) * density)
)

// Backdrop drawn when the document has no background image: gradient, soft blooms and a grid.
private fun DrawScope.drawStorefrontBlueprint(plan: Rect, transform: StorefrontMapTransform) {
    val rect = pixels(transform.rect(plan), density)
    // Pixels per document unit, so corner radius, grid spacing and stroke widths all grow with
    // zoom.
    val scale = transform.scale * density
    val radius = CornerRadius(8f * scale)
    val path = Path().apply { addRoundRect(RoundRect(rect, radius)) }
    // Clipping to the rounded plan keeps gradient, blooms, grid and vignette inside the corners.
    withTransform({ clipPath(path) }) {
        drawRect(Brush.linearGradient(listOf(Color(0xFF1E5EA6), Color(0xFF154A85)), rect.topLeft, rect.bottomRight), rect.topLeft, rect.size)
        drawBloom(rect, .16f, .20f, .55f, .06f)
        drawBloom(rect, .84f, .32f, .65f, .05f)
        drawBloom(rect, .50f, .86f, .55f, .04f)
        // Lines every 44 units; from the left or top edge every fifth line is brighter and
        // thicker. A plan ten spacings wide gets i = 0..10, eleven lines, with i = 0, 5 and 10
        // major.
        val minor = 44f * scale
        for (i in 0..((rect.right - rect.left) / minor).toInt()) {
            val x = rect.left + i * minor
            val major = i % 5 == 0
            drawLine(Color.White.copy(if (major) .24f else .11f), Offset(x, rect.top), Offset(x, rect.bottom), scale * if (major) 1.3f else 1f)
        }
        for (i in 0..((rect.bottom - rect.top) / minor).toInt()) {
            val y = rect.top + i * minor
            val major = i % 5 == 0
            drawLine(Color.White.copy(if (major) .24f else .11f), Offset(rect.left, y), Offset(rect.right, y), scale * if (major) 1.3f else 1f)
        }
        // Vignette: transparent inside 70% of the radius, darkening toward the edge.
        drawRect(Brush.radialGradient(0.7f to Color.Transparent, 1f to Color.Black.copy(alpha = .22f), center = rect.center, radius = rect.minDimension * .9f), rect.topLeft, rect.size)
    }
    // Drawn after the clipped block so the outline stroke is not cut in half by the clip.
    drawRoundRect(Color.White.copy(alpha = .85f), rect.topLeft, rect.size, radius, Stroke(4f * scale))
}

private fun DrawScope.drawBloom(rect: Rect, xFraction: Float, yFraction: Float, radiusFraction: Float, alpha: Float) {
    // Centre sits at fractions of the rect, e.g. xFraction .5 on a 200 px wide rect puts it 100 px
    // from the left edge; radius is a fraction of the shorter side.
    val center = rect.topLeft + Offset((rect.right - rect.left) * xFraction, (rect.bottom - rect.top) * yFraction)
    val radius = rect.minDimension * radiusFraction
    drawCircle(Brush.radialGradient(listOf(Color.White.copy(alpha = alpha), Color.Transparent), radius = radius, center = center), radius, center)
}

private fun DrawScope.drawMapCell(
    element: StorefrontMapElement,
    cell: StorefrontMapCell?,
    transform: StorefrontMapTransform,
    text: TextMeasurer,
    dark: Boolean,
    heat: Boolean,
    filter: StorefrontMapFilter,
    flashing: Boolean,
) {
    val rect = element.rect
    // Insets each element by 1 unit per side so neighbours show a gap; size is kept at least 2,
    // e.g. a 10 by 1 rect becomes 8 by 2.
    val drawn = Rect(
        rect.topLeft + Offset(1f, 1f),
        Size((rect.right - rect.left - 2f).coerceAtLeast(2f), (rect.bottom - rect.top - 2f).coerceAtLeast(2f))
    )
    val bounds = pixels(transform.rect(drawn), density)
    // Skips elements entirely outside the canvas.
    if (bounds.right < 0f || bounds.bottom < 0f || bounds.left > size.width || bounds.top > size.height) return
    // Landmarks use their own styling and skip the filter fade, heat fill and badges.
    if (element.kind == StorefrontMapKind.Landmark) {
        drawMapLandmark(bounds, text, element, dark, transform.scale)
        return
    }
    // Cells that fail the filter are faded to 22% opacity; elements without a cell are never
    // faded.
    val opacity = if (cell != null && !cell.matches(filter)) .22f else 1f
    val style = mapStyles.getValue(element.kind)
    val scale = transform.scale * density
    val radius = CornerRadius((if (element.kind == StorefrontMapKind.Door) 2f else 5f) * scale)
    // Heat mode blends the recency tint over the base fill for any element with a cell, except
    // checkouts.
    val fill = if (heat && cell != null && element.kind != StorefrontMapKind.Checkout) cell.recency.tint.copy(alpha = .50f).compositeOver(style.fill) else style.fill
    // The flashing element gets a green edge and a thicker stroke, 3 instead of 1.4 units.
    val edge = if (flashing) Color(0xFF6DA544) else style.edge
    drawRoundRect(fill.copy(alpha = fill.alpha * opacity), bounds.topLeft, bounds.size, radius)
    drawRoundRect(edge.copy(alpha = edge.alpha * opacity), bounds.topLeft, bounds.size, radius, Stroke(scale * if (flashing) 3f else 1.4f))
    // The door caption appears only when the door is wide enough; the threshold is multiplied by
    // scale so it is compared in the same pixel units as the bounds.
    if (element.kind == StorefrontMapKind.Door && bounds.right - bounds.left >= 12 * scale) {
        drawMapText(text, "дверь", bounds.center, transform.scale * 9f, Color(0xFF9FB0C4))
        return
    }
    if (element.kind == StorefrontMapKind.Checkout) {
        // Icon size follows the inset rect's shorter side minus 4, capped at 22 and floored at 2,
        // then zoomed.
        val size = minOf(22f, (drawn.minDimension - 4f).coerceAtLeast(2f))
        drawMapText(text, String(Character.toChars(983213)), bounds.center, size * transform.scale, Color.White.copy(alpha = opacity), materialReportIcons)
        return
    }
    // Elements without a cell get no badge.
    if (cell == null) return
    // Precedence: an owner wins (red), then a match via base (blue), then any other match shows no
    // badge, and no match at all shows grey.
    val badge = when {
        cell.owner != null -> Color(0xFFEF4444)
        cell.match?.viaBase == true -> Color(0xFF60A5FA)
        cell.match != null -> return
        else -> Color(0xFF94A3B8)
    }
    // Badge centre sits 6 units in from the top-right corner.
    val center = bounds.topRight + Offset(-6f * scale, 6f * scale)
    drawCircle(badge.copy(alpha = opacity), 5f * scale, center)
    drawMapText(
        text,
        when {
            // The glyph follows the same owner-first precedence as the badge colour.
            cell.owner != null -> "\uf4c9"
            cell.match == null -> "\uf78e"
            else -> "\uf51e"
        },
        center,
        7f * transform.scale,
        Color.White.copy(alpha = opacity),
        reportIcons
    )
}

private fun DrawScope.drawMapLandmark(rect: Rect, text: TextMeasurer, element: StorefrontMapElement, dark: Boolean, scale: Float) {
    val checkout = element.icon == "checkout"
    // The checkout icon takes precedence over dark mode for all three colours.
    val fill = when { checkout -> Color(0xE6F59E0B); dark -> Color(0xB30F172A); else -> Color(0xD9FFFFFF) }
    val edge = when { checkout -> Color(0xFFB45309); dark -> Color(0xFF334155); else -> Color(0xFF94A3B8) }
    val label = if (checkout) Color.White else if (dark) Color(0xFFCBD5E1) else Color(0xFF334155)
    val radius = CornerRadius(8f * scale * density)
    drawRoundRect(fill, rect.topLeft, rect.size, radius)
    drawRoundRect(edge, rect.topLeft, rect.size, radius, Stroke((if (checkout) 2f else 1f) * scale * density))
    // Fits icon and name into the element. Example: 100 units wide with a 10-character name gives
    // 96 / 72 = 1.33; 30 tall gives 26 / 41 = 0.63, so visualScale is 0.63. Capped at 1 and
    // floored at .05.
    val widthFactor = (element.rect.right - element.rect.left - 4f) / max(26f, element.name.length * 7.2f)
    val heightFactor = (element.rect.bottom - element.rect.top - 4f) / 41f
    val visualScale = minOf(1f, minOf(widthFactor, heightFactor)).coerceAtLeast(.05f)
    // Any unrecognised icon name falls back to the last glyph.
    val (codePoint, iconFont) = when (element.icon) {
        "entrance" -> 63626 to materialReportIcons
        "carts" -> 62335 to materialReportIcons
        "cold_room" -> 63463 to reportIcons
        "checkout" -> 983213 to materialReportIcons
        "stairs" -> 983501 to materialReportIcons
        else -> 62550 to reportIcons
    }
    // Icon sits above the centre and the name below; both offsets shrink with visualScale.
    drawMapText(text, String(Character.toChars(codePoint)), rect.center - Offset(0f, 7.5f * visualScale * scale * density), 26f * visualScale * scale, label, iconFont)
    drawMapText(text, element.name, rect.center + Offset(0f, 14f * visualScale * scale * density), 13f * visualScale * scale, label, weight = if (checkout) FontWeight.Bold else FontWeight.SemiBold)
}

private fun mapLabels(cells: Collection<StorefrontMapCell>, viewport: Size, transform: StorefrontMapTransform, fitScale: Float): List<StorefrontMapLabel> {
    // Zoom relative to the fit scale; dates appear only above 1.1 times the fit.
    val detail = transform.scale / fitScale
    val candidates = cells.mapNotNull { cell ->
        val rect = transform.rect(cell.element.rect)
        val center = rect.center
        // Drops cells whose centre is more than 120 dp beyond the viewport sideways or 80 dp above
        // or below.
        if (center.x !in -120f..(viewport.width + 120f) || center.y !in -80f..(viewport.height + 80f)) return@mapNotNull null
        // Code is the element number, or the first six characters of the name.
        val code = cell.element.number ?: cell.element.name.take(6)
        // Font is the smaller of 58% of the height and what lets the code fit the width, clamped
        // to 9..21. Example: a 40 by 30 rect with code "A12" gives min(17.4, 40 / 1.86 = 21.5) =
        // 17.4.
        val codeFont = minOf(
            (rect.bottom - rect.top) * .58f,
            (rect.right - rect.left) / (code.length * .62f).coerceAtLeast(1f)
        ).coerceIn(9f, 21f)
        val date = cell.dateLabel?.takeIf { rect.bottom - rect.top > codeFont * 2.4f && detail > 1.1f }
        // A name line appears only when the name is non-empty, differs from the code, the rect is
        // taller than three code heights and the font would be at least 8.
        val nameFont = minOf(codeFont * .82f, (rect.right - rect.left) * .9f / (cell.element.name.length * .54f).coerceAtLeast(1f))
            .takeIf { cell.element.name.isNotEmpty() && cell.element.name != code && rect.bottom - rect.top > codeFont * 3 && it >= 8f }
        // Width is the widest of the code line, the date line and the name line, plus padding.
        val pillWidth = maxOf(code.length * codeFont * .6f + codeFont * .56f, if (date != null) codeFont * 3.2f else 0f, cell.element.name.length * (nameFont ?: 0f) * .52f) + codeFont * .8f
        // Height stacks the code line, then the optional name and date lines.
        val pillHeight = codeFont * 1.48f + (nameFont?.times(1.18f) ?: 0f) + if (date != null) codeFont * .95f else 0f
        // Priority is on-screen area plus a 6000 bonus for shelves, so shelves win most overlaps.
        StorefrontMapLabel(
            cell,
            Rect(center - Offset(pillWidth / 2, pillHeight / 2), Size(pillWidth, pillHeight)),
            code,
            codeFont,
            nameFont,
            date,
            (rect.right - rect.left) * (rect.bottom - rect.top) + if (cell.element.kind == StorefrontMapKind.Shelf) 6_000f else 0f
        )
    }.sortedByDescending { it.priority }
    // Highest priority first; a label is dropped if it overlaps one already kept.
    return candidates.fold(mutableListOf()) { kept, label ->
        if (kept.none { it.bounds.inflate(1.5f).overlaps(label.bounds) }) kept += label
        // Greedy: once kept, a label blocks every lower-priority label it overlaps, with a 1.5 dp
        // margin.
        kept
    }
}

private fun DrawScope.drawMapLabel(label: StorefrontMapLabel, measurer: TextMeasurer) {
    val rect = pixels(label.bounds, density)
    val radius = CornerRadius(label.font * density * .55f)
    // Shadow is the same pill shifted down by one dp.
    drawRoundRect(Color.Black.copy(alpha = .22f), rect.topLeft + Offset(0f, density), rect.size, radius)
    drawRoundRect(Color(0xFFFCFCFD), rect.topLeft, rect.size, radius)
    drawRoundRect(Color(0x22000000), rect.topLeft, rect.size, radius, Stroke(density * .6f))
    // Centre of the first line, 0.7 code-font heights below the pill's top.
    val center = Offset(rect.center.x, rect.top + label.font * density * .7f)
    // Code is nudged right to leave room for the recency dot on its left.
    val codeCenter = center + Offset(label.font * density * .21f, 0f)
    val codeMeasured = measurer.measure(AnnotatedString(label.text), TextStyle(fontSize = label.font.sp, fontWeight = FontWeight.ExtraBold), maxLines = 1)
    drawCircle(
        label.cell.recency.tint,
        label.font * density * .17f,
        codeCenter - Offset(codeMeasured.size.width * .5f + label.font * density * .37f, 0f)
    )
    drawText(codeMeasured, Color(0xFF141A22), codeCenter - Offset(codeMeasured.size.width * .5f, codeMeasured.size.height * .5f))
    label.nameFont?.let { font -> drawMapText(measurer, label.cell.element.name, center + Offset(0f, (label.font * .62f + font * .6f) * density), font, Color(0xFF2C3542), weight = FontWeight.SemiBold) }
    // Meta holds the date text, drawn near the pill's bottom edge.
    label.meta?.let { drawMapText(measurer, it, Offset(center.x, rect.bottom - label.font * density * .51f), label.font * .62f, Color(0xFF465265), weight = FontWeight.Bold) }
}

/**
 * Measures text on one line and draws it centred on the given point; font is in sp.
 */
private fun DrawScope.drawMapText(measurer: TextMeasurer, value: String, center: Offset, font: Float, color: Color, family: FontFamily? = null, weight: FontWeight = FontWeight.Normal) {
    val measured = measurer.measure(AnnotatedString(value), TextStyle(fontSize = font.sp, fontWeight = weight, fontFamily = family), maxLines = 1)
    drawText(measured, color, center - Offset(measured.size.width * .5f, measured.size.height * .5f))
}
