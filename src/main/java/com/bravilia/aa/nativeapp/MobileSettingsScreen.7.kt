package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

private fun sliderSemantics(
    setting: MobileSetting,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    currentOnChange: State<(Float) -> Unit>,
    semantics: SemanticsPropertyReceiver,
) {
    with(semantics) {
        contentDescription = setting.title
        // The reported step count is one less than steps, so steps = 5 reports 4.
        progressBarRangeInfo = ProgressBarRangeInfo(value, range, steps - 1)
        // Accessibility requests are clamped to range before reaching the callback, and returning
        // true marks the action as handled.
        setProgress { requested ->
            currentOnChange.value(requested.coerceIn(range))
            true
        }
    }
}

// Draws a rounded bar between startX and endX; nothing when the span is empty.
private fun DrawScope.drawSliderBar(
    top: Float,
    height: Float,
    startX: Float,
    endX: Float,
    color: Color,
) {
    if (endX > startX) {
        drawRoundRect(
            color = color,
            topLeft = Offset(startX, top),
            size = Size(endX - startX, height),
            cornerRadius = CornerRadius(height / 2, height / 2),
        )
    }
}

@Composable
private fun SettingsSegments(
    options: List<SettingOption>,
    value: Any?,
    colors: SettingsColors,
    onSelect: (Any?) -> Unit,
) {
    val trackBg = if (colors.dark) Color(0x3D767680) else Color(0x1E767680)
    val activeBg = if (colors.dark) Color(0xFF636366) else Color.White
    val shape = RoundedCornerShape(7.dp)
    // This is -1 when value matches no option id, and then no segment is highlighted unless one is
    // pressed.
    val selectedIndex = options.indexOfFirst { it.id == value }
    // The handler below is remembered across recompositions, so it reads the selection and
    // callback through State to avoid stale values.
    val currentSelectedIndex = rememberUpdatedState(selectedIndex)
    val currentOnSelect = rememberUpdatedState(onSelect)
    val pressedIndex = remember { mutableStateOf<Int?>(null) }
    // Row places the first option on the right in RTL, so the handler needs the direction to map
    // touch positions to indices.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Keyed on the same values as pointerInput, so the handler and its gesture are recreated
    // together.
    val segmentPointer = remember(options, isRtl) {
        SettingsSegmentsPointerHandler(
            currentIndex = currentSelectedIndex,
            options = options,
            rightToLeft = isRtl,
            preview = pressedIndex,
            choose = currentOnSelect,
        )
    }

    // The track is clipped before its background is drawn, and the 2.dp inner padding insets the
    // segment indicators from the track edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(trackBg)
            .selectableGroup()
            .padding(2.dp)
            .pointerInput(options, isRtl, segmentPointer),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEachIndexed { index, option ->
            val selected = index == (pressedIndex.value ?: selectedIndex)
            val indicatorModifier = if (selected) {
                Modifier
                    .shadow(elevation = 1.dp, shape = shape)
                    .background(activeBg, shape)
            } else {
                Modifier
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 28.dp)
                    .then(indicatorModifier)
                    .selectable(
                        selected = selected,
                        onClick = { onSelect(option.id) },
                        role = Role.RadioButton,
                    )
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = option.label,
                    color = colors.text,
                    fontFamily = storefrontFont,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
