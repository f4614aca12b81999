/*
 * Draws the capture window editor for a culinary administration screen: a three-tab segmented
 * control picks a capture type, two input rows edit the window's start and end values, and one
 * line per control point shows the resulting time range. The chosen tab lives in saveable Compose
 * state, so it survives configuration changes and drives which stored window and which control
 * point times are shown. Edits go to onCulinaryValueChanged together with that state and the view
 * model, and the editor draws nothing unless the administration has settings.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CulinaryCaptureWindowEditor(
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    colors: PreorderColors,
    model: SessionViewModel,
) {
    val settings = administration.settings ?: return
    // FirstStock is the starting tab; rememberSaveable restores the last chosen tab after
    // recreation instead of resetting it.
    val captureType = rememberSaveable { mutableStateOf(CulinaryCaptureType.FirstStock) }
    // Times of points listed in stockPoints, sorted ascending; points whose time is null are
    // dropped, so this list can hold fewer entries than there are stock points.
    val stockTimes = CulinaryControlPoint.entries
        .filter { it in administration.stockPoints }
        .mapNotNull { it.time(administration.input) }
        .sorted()
    // Every point not in stockPoints counts as a photo point, again keeping only those with a
    // time, sorted ascending.
    val photoTimes = CulinaryControlPoint.entries
        .filter { it !in administration.stockPoints }
        .mapNotNull { it.time(administration.input) }
        .sorted()
    // A stock tab shows its point's clock time when that point exists and a fixed text otherwise;
    // tabLabels is read by tab index below, so its order must follow CulinaryCaptureType.entries.
    val tabLabels = listOf(
        stockTimes.getOrNull(0)?.let(::culinaryControlClock) ?: stringResource(R.string.culinary_admin_first_point),
        stockTimes.getOrNull(1)?.let(::culinaryControlClock) ?: stringResource(R.string.culinary_admin_second_point),
        stringResource(R.string.culinary_admin_photo_point),
    )
    val trackColor = Color(if (colors.dark) 0xFF3A3A3C else 0xFFE5E5EA)
    val selectedColor = if (colors.dark) Color(0xFF636366) else Color.White
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(trackColor)
            .padding(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CulinaryCaptureType.entries.forEachIndexed { index, type ->
            if (index > 0) {
                // Separators next to the selected tab are hidden.
                val selectedOrdinal = captureType.value.ordinal
                // A separator between tabs index - 1 and index is hidden when either one is
                // selected; with tab 0 selected, the separator before tab 1 is hidden (0 is in
                // 0..1) and the one before tab 2 stays (0 is not in 1..2).
                if (selectedOrdinal !in (index - 1)..index) {
                    Box(
                        Modifier
                            .width(1.dp)
                            .height(17.dp)
                            .background(colors.secondary.copy(alpha = 0.27f)),
                    )
                }
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 28.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (captureType.value == type) selectedColor else Color.Transparent)
                    .selectable(
                        selected = captureType.value == type,
                        role = Role.Tab,
                        onClick = { onCaptureTypeClick(type, captureType) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                PreorderText(
                    label = tabLabels[index],
                    color = colors.title,
                    size = 13,
                    height = 17,
                )
            }
        }
    }
    val beforeField = CulinaryControlField.CaptureBefore
    val afterField = CulinaryControlField.CaptureAfter
    // Uses the window stored for the selected type, and falls back to the raw CaptureBefore and
    // CaptureAfter inputs, with an empty string for a missing one, when that type has none.
    val selectedWindow = administration.captureWindows[captureType.value]
        ?: CulinaryCaptureWindow(
            before = administration.input[beforeField].orEmpty(),
            after = administration.input[afterField].orEmpty(),
        )
    // Row 0 edits the before value and row 1 the after value; the divider is drawn only above the
    // second row.
    listOf(beforeField, afterField).forEachIndexed { row, field ->
        val before = row == 0
        if (row > 0) {
            HorizontalDivider(
                thickness = 0.6.dp,
                color = colors.border.copy(alpha = 0.65f),
            )
        }
        val label = stringResource(
            if (before) R.string.culinary_admin_window_starts
            else R.string.culinary_admin_window_ends,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PreorderText(
                label = label,
                color = colors.title,
                size = 17,
                height = 22,
                modifier = Modifier.weight(1f),
            )
            CulinaryAdminInput(
                field = field,
                value = if (before) selectedWindow.before else selectedWindow.after,
                editable = editable,
                colors = colors,
                modifier = Modifier.width(102.dp),
                labelOverride = label,
            ) {
                // Passes the tab state along with the value, so the change is tied to the capture
                // type shown when the edit is made.
                onCulinaryValueChanged(
                    settings = settings,
                    model = model,
                    before = before,
                    field = field,
                    state = captureType,
                    value = it,
                )
            }
        }
    }
    // FirstStock shows only the earliest stock time and SecondStock only the second, which gives
    // an empty list when fewer than two stock times exist; Photo shows all photo times.
    val pointTimes = when (captureType.value) {
        CulinaryCaptureType.FirstStock -> stockTimes.take(1)
        CulinaryCaptureType.SecondStock -> stockTimes.drop(1).take(1)
        CulinaryCaptureType.Photo -> photoTimes
    }
    // When wire() returns null, the range lines are skipped and only the tabs and inputs remain.
    val wire = selectedWindow.wire() ?: return
    pointTimes.forEach { time ->
        val start = culinaryControlClock(time - wire.getInt("before"))
        val end = culinaryControlClock(wire.getInt("after") + time)
        PreorderText(
            label = stringResource(
                R.string.culinary_admin_window_range,
                culinaryControlClock(time),
                start,
                end,
            ),
            color = colors.accent,
            size = 15,
            height = 19,
        )
    }
}

private fun onCaptureTypeClick(
    type: CulinaryCaptureType,
    state: MutableState<CulinaryCaptureType>,
) {
    // Writing this state makes Compose redraw the editor, so the tab highlight, the selected
    // window and the point times all follow the new type.
    state.value = type
}
