package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The first value in each pair is stored as the weight; the second only fills the chip label.
 */
private val preorderWeightPresets = listOf("0,500" to "0,5", "1,000" to "1", "2,000" to "2")

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.weightPresetChips(
    colors: PreorderColors,
    enabled: Boolean,
    weightState: MutableState<String>,
) {
    preorderWeightPresets.forEach { (weightKey, valueKey) ->
        val labelRes = stringResource(R.string.culinary_quantity, valueKey)
        PreorderAction(
            labelRes,
            colors.calendarAccent,
            colors.background,
            11.dp,
            16,
            20,
            enabled,
            Modifier.heightIn(min = 40.dp),
            13.dp,
            9.dp,
            onClick = { setWeight(weightState, weightKey) },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.deliveryTimeChips(
    day: String,
    colors: PreorderColors,
    selectedColor: Color,
    enabled: Boolean,
    timeState: MutableState<String>,
) {
    allowedCulinaryDeliveryTimes(day).forEach { time ->
        PreorderAction(
            stringResource(
                if (time == "09:00") R.string.culinary_preorder_morning
                else R.string.culinary_preorder_afternoon,
            ),
            if (timeOf(timeState) == time) Color.White else colors.title,
            if (timeOf(timeState) == time) selectedColor else colors.background,
            12.dp,
            16,
            20,
            enabled,
            Modifier.heightIn(min = 44.dp),
            12.dp,
            10.dp,
            selected = timeOf(timeState) == time,
            onClick = { setTime(timeState, time) },
        )
    }
}

private fun saveCulinaryPreorderInput(
    model: SessionViewModel,
    day: String,
    weightState: MutableState<String>,
    secondState: MutableState<String>,
    timeState: MutableState<String>,
    thirdState: MutableState<String>,
    fourthState: MutableState<String>,
) = model.saveCulinaryPreorder(
    CulinaryPreorderInput(
        weightOf(weightState),
        secondOf(secondState),
        day,
        timeOf(timeState),
        thirdOf(thirdState),
        fourthOf(fourthState),
    ),
)

private fun onDaySelected(
    model: SessionViewModel,
    sheetOpen: MutableState<Boolean>,
    timeState: MutableState<String>,
    selectedDay: String,
) {
    // The sheet closes before the day is checked, so picking a day with no delivery times still
    // dismisses it.
    setSheetOpen(sheetOpen, false)
    val options = allowedCulinaryDeliveryTimes(selectedDay)
    // A day with no allowed times is ignored and the previous day stays selected.
    if (options.isNotEmpty()) {
        // Keeps the current time if the new day still allows it; otherwise falls back to the day's
        // first allowed time. This runs before the day is stored, so the time and day are never
        // saved as a mismatched pair.
        if (!options.contains(timeOf(timeState))) setTime(timeState, options.first())
        model.selectCulinaryPreorderDeliveryDay(selectedDay)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PreorderSheet(
    height: Dp,
    radius: Dp,
    surface: Color,
    colors: PreorderColors,
    close: () -> Unit,
    content: @Composable () -> Unit,
) {
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val shape = RoundedCornerShape(topStart = radius, topEnd = radius)
    // ARGB alpha 0x7A is 122/255 (about 48%) in dark mode and 0x33 is 51/255 (20%) otherwise.
    val scrim = Color(
        if (colors.dark) 0x7A000000 else 0x33000000
    )
    // Drag gestures are off and the window insets are zeroed, so the sheet closes only through
    // onDismissRequest and the keyboard is handled by the height below.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = state,
        sheetMaxWidth = Dp.Unspecified,
        sheetGesturesEnabled = false,
        shape = shape,
        containerColor = surface,
        tonalElevation = 0.dp,
        scrimColor = scrim,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        val density = LocalDensity.current
        val imeDp = with(density) { WindowInsets.ime.getBottom(density).toDp() }
        // The sheet shrinks by the keyboard height so its content stays above the IME.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((height - imeDp).coerceAtLeast(0.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
