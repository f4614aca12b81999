/*
 * Sends edits from culinary admin inputs either to a capture-window setting or to a control, and
 * draws one input field. A shared MutableState holds the selected capture type:
 * selectCaptureWindowType writes it, and onCulinaryValueChanged reads it when the schedule is
 * custom. CulinaryAdminInput works out the label, unit and text style, then hands drawing to
 * culinaryAdminInputContent.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Reads the state when called, so the type set most recently by selectCaptureWindowType is the one
 * edited.
 */
private fun captureWindowOf(state: MutableState<CulinaryCaptureType>): CulinaryCaptureType =
    state.value

private fun selectCaptureWindowType(
    type: CulinaryCaptureType,
    state: MutableState<CulinaryCaptureType>
) {
    state.value = type
}

// With a custom schedule the value belongs to the selected capture window, otherwise to the control itself.
internal fun onCulinaryValueChanged(
    settings: CulinaryControlSettings,
    model: SessionViewModel,
    before: Boolean,
    field: CulinaryControlField,
    state: MutableState<CulinaryCaptureType>,
    value: String
) {
    if (settings.customSchedule) {
        // The field argument is ignored on this path; the before flag goes through unchanged.
        model.changeCulinaryCaptureWindow(captureWindowOf(state), before, value)
    } else {
        model.changeCulinaryControl(field, value)
    }
}

@Composable
internal fun CulinaryAdminInput(
    field: CulinaryControlField,
    value: String,
    editable: Boolean,
    colors: PreorderColors,
    modifier: Modifier,
    showUnit: Boolean = true,
    labelOverride: String? = null,
    onChange: (String) -> Unit
) {
    // A non-null override replaces the resource label entirely.
    val label = labelOverride ?: stringResource(field.label)
    val shape = RoundedCornerShape(13.dp)
    // Without a unit the suffix is empty and the text is centred rather than right-aligned.
    val unit = if (showUnit) stringResource(field.unit) else ""
    val style = preorderTextStyle(colors.title, 22, 27, FontWeight.SemiBold).copy(
        textAlign = if (showUnit) TextAlign.Right else TextAlign.Center
    )
    BoxWithConstraints(modifier) {
        // The unit string is passed as the visible label, and the field label becomes the
        // description.
        culinaryAdminInputContent(
            showLabel = showUnit,
            label = unit,
            colors = colors,
            value = value,
            style = style,
            description = label,
            field = field,
            onValueChange = onChange,
            enabled = editable,
            shape = shape,
        )
    }
}
