/*
 * Renders a modal bottom sheet where the user picks one call device per kind, reading the device
 * list from a MessengerCalls instance and writing choices back to it. CallDeviceSheet keeps a
 * snapshot of the device sections in Compose state and hands each section to DeviceSection. After
 * every refresh tap or choice it re-reads the whole list from calls, so the highlighted row is
 * whatever calls reports rather than a local guess. DeviceSection draws a titled group of
 * radio-style rows, and deviceText builds every text style on the shared storefrontFont.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom sheet listing the call devices by kind and letting the user pick one per kind.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CallDeviceSheet(
    calls: MessengerCalls,
    close: () -> Unit,
) {
    // Every palette value below branches on this flag, so the whole sheet restyles when the theme
    // changes and the sheet recomposes.
    val darkTheme = artDarkTheme()
    val sheet = if (darkTheme) Color(0xFF2C2C2E) else Color.White
    val primary = if (darkTheme) Color(0xFFF2F2F7) else Color.Black
    val secondary = if (darkTheme) Color(0xFFAEAEB2) else Color(0x993C3C43)
    // In dark mode the rows use the sheet color itself, so only the selection tint and border set
    // an option row apart from the background.
    val low = if (darkTheme) sheet else Color(0xFFF2F2F7)
    val doneColor = if (darkTheme) Color(0xFF0A84FF) else Color(0xFF007AFF)
    val scrim = if (darkTheme) Color(0x7A000000) else Color(0x33000000)
    // containerSize is in pixels; density converts it to dp before scaling, e.g. 2000 px at
    // density 2.5 gives 800 dp, and 800 × 0.55 = 440 dp of sheet height.
    val windowHeight = LocalWindowInfo.current.containerSize.height
    val sheetHeight = with(LocalDensity.current) { windowHeight.toDp() * 0.55f }
    // remember keeps this snapshot across recompositions, and only the refresh button and choose
    // below replace it, so changes made to calls elsewhere stay hidden until one of them runs.
    var devices by remember { mutableStateOf(calls.callDevices()) }
    // Opens straight to full height; because sheet gestures are disabled below, the sheet can't be
    // dragged and closes only through onDismissRequest or the Done button, both of which call
    // close.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Dp.Unspecified lifts the default width cap so the sheet spans the window; the drag handle
    // and insets are cleared because the content draws its own bar and padding.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        sheetMaxWidth = Dp.Unspecified,
        sheetGesturesEnabled = false,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = sheet,
        tonalElevation = 0.dp,
        scrimColor = scrim,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The rounded bar below only looks like a drag handle; it has no gesture, since
            // dragging is turned off on the sheet.
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .size(width = 40.dp, height = 4.dp)
                    .background(secondary.copy(alpha = 0.35f), RoundedCornerShape(2.dp)),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 12.dp, top = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.messenger_call_devices),
                    modifier = Modifier.weight(1f),
                    style = deviceText(primary, 18, FontWeight.Bold),
                )
                val refreshLabel = stringResource(R.string.messenger_call_devices_refresh)
                // Tapping refresh re-queries calls and replaces the state, which recomposes every
                // section with the new lists and selections.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .semantics { contentDescription = refreshLabel }
                        .clickable(role = Role.Button) { devices = calls.callDevices() },
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uF49A', secondary, 24)
                }
                // widthIn with only a minimum keeps a 44 dp touch target while letting a longer
                // translated Done label widen the box.
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .widthIn(min = 44.dp)
                        .clickable(role = Role.Button, onClick = close),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.messenger_call_devices_done),
                        style = deviceText(doneColor, 16, FontWeight.SemiBold),
                    )
                }
            }
            // weight(1f) gives this list whatever height the handle and header leave inside the
            // fixed sheetHeight, and verticalScroll lets longer device lists scroll within it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Sections are drawn in the order callDevices returns them. Each choose callback
                // captures its own section's kind, so a tap in one section changes only that kind.
                devices.forEach { section ->
                    DeviceSection(
                        section = section,
                        primary = primary,
                        secondary = secondary,
                        rowColor = low,
                        choose = { id ->
                            calls.chooseDevice(section.kind, id)
                            devices = calls.callDevices()
                        },
                    )
                    // The gap after the camera section is smaller than the gap after the others,
                    // so the hint sits closer to that section.
                    Spacer(Modifier.height(if (section.kind == CallDeviceKind.Camera) 12.dp else 20.dp))
                }
                Text(
                    text = stringResource(R.string.messenger_call_devices_hint),
                    style = deviceText(secondary, 12).copy(lineHeight = 16.2.sp),
                )
            }
        }
    }
}

@Composable
private fun DeviceSection(
    section: CallDeviceSection,
    primary: Color,
    secondary: Color,
    rowColor: Color,
    choose: (String) -> Unit,
) {
    // The when covers all three kinds with no else branch; a new CallDeviceKind will not compile
    // here until it gets a title and an icon.
    val (title, icon) = when (section.kind) {
        CallDeviceKind.Microphone -> R.string.messenger_call_microphone to '\uF460'
        CallDeviceKind.Speaker -> R.string.messenger_call_devices_speakers to '\uF7EB'
        CallDeviceKind.Camera -> R.string.messenger_call_camera to '\uF4CC'
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                ReportGlyph(icon, secondary, 18)
            }
            Spacer(Modifier.width(8.dp))
            Text(stringResource(title), style = deviceText(primary, 14, FontWeight.Bold))
        }
        Spacer(Modifier.height(8.dp))
        // With no options, this placeholder is shown and the forEach below draws no rows.
        if (section.options.isEmpty()) {
            Text(
                text = stringResource(R.string.messenger_call_devices_empty),
                style = deviceText(secondary, 13),
            )
        }
        val shape = RoundedCornerShape(10.dp)
        section.options.forEach { option ->
            val selected = option.id == section.selectedId
            // Background and border come before clickable, so the ripple covers the tinted shape.
            // Padding comes after clickable, so the padded area is part of the touch target.
            // Role.RadioButton plus the selected semantics lets accessibility services announce
            // the row as a checked or unchecked choice.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (selected) deviceSelection.copy(alpha = 0.15f) else rowColor,
                        shape,
                    )
                    .border(
                        width = 1.5.dp,
                        color = if (selected) deviceSelection else Color.Transparent,
                        shape = shape,
                    )
                    .clickable(role = Role.RadioButton) { choose(option.id) }
                    .semantics { this.selected = selected }
                    .padding(horizontal = 15.5.dp, vertical = 13.5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    option.label,
                    modifier = Modifier.weight(1f),
                    style = deviceText(primary, 14, if (selected) FontWeight.SemiBold else FontWeight.Medium),
                )
                // Only the chosen row gets the trailing glyph, drawn in the same selection color
                // as its border.
                if (selected) ReportGlyph('\uF3FF', deviceSelection, 20)
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * One accent for both themes, used at full strength for the border and glyph and at 15% alpha for
 * the row fill.
 */
private val deviceSelection = Color(0xFF6366F1)

/**
 * Weight defaults to Normal when callers pass only a color and size; letterSpacing is pinned to
 * zero so every sheet text uses the font's own spacing.
 */
private fun deviceText(color: Color, size: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    color = color,
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = storefrontFont,
    letterSpacing = 0.sp,
)
