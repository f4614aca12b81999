/*
 * Draws the storefront map's pill-shaped toggle controls and a bottom sheet for one map cell,
 * whose height the user can change, and picks the sheet's accent colour. The sheet turns off the
 * built-in sheet gestures. It keeps its height as a fraction of the window height in one piece of
 * state. Both a draggable handle and a nested-scroll connection change that fraction through one
 * shared resize function. The computed height, scroll state, handle state and colours are then
 * handed to StorefrontMapDetailsContent.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

/**
 * Fill and border colour of a selected MapControl; unselected controls use the theme's search and
 * listing surface colours instead.
 */
private val mapAccent = Color(0xFF6DA544)

@Composable
private fun MapControl(label: Int, selected: Boolean, colors: StorefrontColors, dot: Color? = null, toggle: () -> Unit) {
    val shape = RoundedCornerShape(15.dp)
    Row(
        modifier = Modifier.border(1.dp, if (selected) mapAccent else colors.search, shape).background(if (selected) mapAccent else colors.listingSurface, shape).clickable(role = Role.Button, onClick = toggle).padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        dot?.let { Box(Modifier.padding(end = 6.dp).size(8.dp).background(it, CircleShape)) }
        Text(stringResource(label), color = if (selected) Color.White else colors.ink, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

// The organization brand colour is used for the default theme; otherwise the chosen accent applies.
fun storefrontRevenueAccent(theme: Any?, brand: Long?, dark: Boolean): Color {
    // A "blue" theme with no brand colour set falls through to the accent lookup below, like any
    // other id.
    if (theme == null || theme == "blue") {
        brand?.let {
            val color = Color(it)
            return if (dark) color.lightenChannels(0.18f) else color
        }
    }
    // An unknown or non-string theme id matches nothing, so it falls back to the first Flutter
    // theme accent.
    val accent = (flutterThemeAccents + mobileAccents).firstOrNull { it.id == theme } ?: flutterThemeAccents.first()
    return Color(if (dark) accent.darkColor else accent.color)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StorefrontMapDetails(cell: StorefrontMapCell, report: StorefrontReport?, colors: StorefrontColors, actions: List<StorefrontMenuAction>, model: SessionViewModel, close: () -> Unit) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Window height in pixels. It is both the base for dragFraction and the divisor when turning a
    // pixel delta into a fraction.
    val screenHeight = LocalWindowInfo.current.containerSize.height
    val density = LocalDensity.current
    // Sheet height as a share of the window height, starting at 62%.
    var dragFraction by remember { mutableFloatStateOf(0.62f) }
    val sheetHeight = with(density) { screenHeight.toDp() * dragFraction }
    // The sheet's own window insets are set to zero below, so the navigation bar inset is measured
    // here and passed to the content.
    val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    val scroll = rememberScrollState()

    // Changes the sheet height by a drag delta in pixels and returns the part of the delta it used.
    fun resize(delta: Float): Float {
        if (screenHeight <= 0) return 0f
        val before = dragFraction
        // A positive delta (dragging down) shrinks the sheet. Example: screenHeight 2000 at 0.91
        // with delta -100 gives 0.96, which is clamped to 0.92.
        dragFraction = (dragFraction - delta / screenHeight).coerceIn(0.40f, 0.92f)
        // Reports only the pixels the clamped fraction actually moved, with the same sign as
        // delta. In the example above, that is (0.91 - 0.92) * 2000 = -20. A nested scroll leaves
        // the rest for the list.
        return ((before - dragFraction) * screenHeight).coerceIn(min(0f, delta), max(0f, delta))
    }

    // Keyed on screenHeight so the handle's callback calls a resize that uses the current height.
    val resizeByHandle: (Float) -> Unit = remember(screenHeight) { { delta -> resize(delta) } }
    val dragHandle = rememberDraggableState(resizeByHandle)
    val resizeOnScroll = remember(screenHeight, scroll) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                if (available.y < 0f && scroll.canScrollForward || available.y > 0f && scroll.value == 0) Offset(0f, resize(available.y)) else Offset.Zero
        }
    }
    val background = if (colors.dark) Color(0xFF2C2C2E) else Color.White
    val surface = if (colors.dark) Color(0xFF1B2430) else Color(0xFFF3F4F6)
    val accentSetting = LocalMobileSettings.current["appearance_accent"]
    val brand = LocalOrganizationBranding.current?.primary
    val accent = storefrontRevenueAccent(accentSetting, brand, colors.dark)
    // With sheetGesturesEnabled false, the sheet can't be dragged shut. It closes only through
    // onDismissRequest, and its height changes only through resize.
    ModalBottomSheet(onDismissRequest = close, sheetState = sheetState, sheetGesturesEnabled = false, shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp), containerColor = background, scrimColor = Color.Black.copy(alpha = 0.54f), dragHandle = null, contentWindowInsets = { WindowInsets(0, 0, 0, 0) }) {
        StorefrontMapDetailsContent(cell, sheetHeight, resizeOnScroll, scroll, dragHandle, colors, report, bottomInset, model, surface, accent, actions)
    }
}
