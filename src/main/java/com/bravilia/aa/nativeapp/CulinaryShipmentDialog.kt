/*
 * Shows a modal dialog with a shipment's quantity details and, when the editor is editable, a
 * single-line field for entering a new weight. It reads everything from the editor (badge, saving,
 * editable, messages) and reports back only through the close and save callbacks. The typed text
 * lives in saveable state and is handed to save as a raw string when Apply is pressed. While
 * editor.saving is true, dismissal, the field and both buttons are disabled. Timestamp suffixes
 * come from shipmentTime, and the repeated small caption lines come from ShipmentDialogText.
 */
package com.bravilia.aa.nativeapp

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import java.util.Date

@Composable
fun CulinaryShipmentDialog(
    editor: CulinaryShipmentEditor,
    dark: Boolean,
    close: () -> Unit,
    save: (String) -> Unit,
) {
    val colors = kitchenColors(dark)
    val shipment = editor.badge
    // With no quantity the composable returns before calling Dialog, so nothing is shown and close
    // is not invoked.
    val quantity = shipment.quantity ?: return
    // Keyed on product and slot, so the text survives recomposition and configuration changes but
    // resets to the formatted current quantity when a different product or slot is opened.
    val value = rememberSaveable(editor.product, editor.slot) { mutableStateOf(culinaryWeight(quantity)) }
    val focus = LocalFocusManager.current
    // Both suffixes are appended directly to caption text, and each is an empty string when its
    // timestamp is missing or unparsable.
    val current = shipmentTime(shipment.calculatedAt)
    val edited = shipmentTime(shipment.editedAt)
    val initial = shipment.initial?.let { kitchenWeightLabel(it) }
    // Back press and outside taps call close only while no save is in flight.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            dismissOnBackPress = !editor.saving,
            dismissOnClickOutside = !editor.saving,
        ),
    ) {
        val dialogView = LocalView.current
        // Applies the theme's barrier dim and lets the window resize for the keyboard.
        SideEffect {
            // The dialog's window is reached through the view's parent; if that parent is not a
            // DialogWindowProvider, both settings are skipped.
            val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
            dialogWindow?.setDimAmount(colors.modalBarrier.alpha)
            dialogWindow?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
        }
        val dialogShape = RoundedCornerShape(14.dp)
        Column(
            modifier = Modifier
                .widthIn(max = 270.dp)
                .background(if (dark) colors.surface else Color(0xFFF2F2F2), dialogShape),
        ) {
            // weight with fill = false lets this scrolling block shrink below its content height,
            // so the divider and button row stay on screen when the keyboard resizes the window.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(weight = 1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(
                        if (editor.editable) {
                            R.string.culinary_shipment_edit
                        } else {
                            R.string.culinary_shipment_title
                        },
                    ),
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = colors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp,
                    letterSpacing = (-0.5).sp,
                )
                // The initial weight line carries the calculatedAt timestamp held in current, not
                // a timestamp of its own.
                val initialDetail = if (initial == null) {
                    stringResource(R.string.culinary_shipment_no_initial)
                } else {
                    "${stringResource(R.string.culinary_shipment_initial, initial)}$current"
                }
                ShipmentDialogText(initialDetail, colors.ink)
                ShipmentDialogText(
                    text = stringResource(
                        R.string.culinary_shipment_current,
                        kitchenWeightLabel(quantity),
                    ),
                    color = when {
                        // An editor name takes priority over a positive preorder when choosing the
                        // colour, so an edited badge with a preorder still uses the warning
                        // colour.
                        shipment.editor != null -> colors.warning
                        shipment.preorder.signum() > 0 -> colors.preorder
                        else -> colors.ink
                    },
                )
                if (shipment.preorder.signum() > 0) {
                    val preorder = kitchenWeightLabel(shipment.preorder)
                    // When preorder and included compare equal, one line says the preorder is
                    // included; otherwise both amounts are shown, e.g. a preorder of 2 with 1.5
                    // included.
                    val preorderDetail = if (shipment.preorder.compareTo(shipment.included) == 0) {
                        stringResource(R.string.culinary_shipment_includes, preorder)
                    } else {
                        stringResource(
                            R.string.culinary_shipment_preorder_difference,
                            preorder,
                            kitchenWeightLabel(shipment.included),
                        )
                    }
                    ShipmentDialogText(preorderDetail, colors.preorder)
                }
                // Shown only when someone has edited the shipment, followed by the editedAt
                // timestamp suffix.
                shipment.editor?.let { name ->
                    ShipmentDialogText(
                        stringResource(R.string.culinary_shipment_editor, name) + edited,
                        colors.ink,
                    )
                }
                if (editor.editable) {
                    val prompt = stringResource(R.string.culinary_shipment_prompt)
                    val fieldShape = RoundedCornerShape(5.dp)
                    // The field appears only in editable mode; in read-only mode save is
                    // unreachable because the Apply button is also hidden.
                    BasicTextField(
                        value = value.value,
                        onValueChange = { candidate ->
                            if (candidate.length < 16) value.value = candidate
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 4.dp, end = 4.dp)
                            .background(
                                if (dark) colors.background else Color.White,
                                fieldShape,
                            )
                            .border(0.5.dp, colors.border, fieldShape)
                            .semantics { contentDescription = prompt }
                            .padding(8.dp),
                        enabled = !editor.saving,
                        textStyle = TextStyle(color = colors.ink, fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.accent),
                        decorationBox = { field ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder sits under the field in the same Box and shows
                                // only while the text is empty.
                                if (value.value.isEmpty()) {
                                    Text(text = prompt, color = colors.secondary)
                                }
                                field()
                            }
                        },
                    )
                }
                // A server response message is preferred over the local error resource id; with
                // neither, no error line is drawn.
                val error = editor.responseMessage
                    ?: editor.error?.let { stringResource(it) }
                error?.let { ShipmentDialogText(it, Color(0xFFE5353F)) }
            }
            HorizontalDivider(thickness = 0.5.dp, color = colors.border)
            // IntrinsicSize.Min gives the row a definite height so the VerticalDivider's
            // fillMaxHeight matches the buttons instead of expanding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = close,
                    enabled = !editor.saving,
                    modifier = Modifier.weight(1f),
                ) {
                    // The label switches between cancel and close depending on whether the dialog
                    // is editable, but both call close.
                    Text(
                        text = stringResource(
                            if (editor.editable) R.string.cancel else R.string.kitchen_close,
                        ),
                        color = colors.accent,
                        fontSize = 16.8.sp,
                        fontWeight = FontWeight.Normal,
                    )
                }
                if (editor.editable) {
                    VerticalDivider(
                        modifier = Modifier.fillMaxHeight(),
                        thickness = 0.5.dp,
                        color = colors.border,
                    )
                    // Focus is cleared before save so the field is no longer focused when the
                    // caller receives the raw, unparsed text.
                    TextButton(
                        onClick = {
                            focus.clearFocus()
                            save(value.value)
                        },
                        enabled = !editor.saving,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = stringResource(R.string.culinary_shipment_apply),
                            color = colors.accent,
                            fontSize = 16.8.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Centred 13sp caption used for every detail and error line, so all of them share the same spacing
 * and line height.
 */
@Composable
private fun ShipmentDialogText(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        fontSize = 13.sp,
        letterSpacing = (-0.2).sp,
        textAlign = TextAlign.Center,
        lineHeight = 17.55.sp,
    )
}

/**
 * Returns the " · time zone" suffix for a raw timestamp, or an empty string when raw is null or
 * the parse produces no value.
 */
private fun shipmentTime(raw: String?): String {
    val instant = raw?.let { NoSalesTimestampParser().instant(it) }
        ?: return ""
    // The parsed value is divided by 1000 before being passed to Date, which takes milliseconds,
    // and is then rendered as day.month hours:minutes by preorderDateFormat.
    val zoned = preorderDateFormat("dd.MM HH:mm").format(Date(instant / 1000L))
    return " · $zoned МСК"
}
