package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Body of the preorder sheet: the scrollable form (recipient, dish, weight, date, note),
// followed by the delivery and error messages and the save and close actions.
@Composable
private fun PreorderSheetContent(
    contentTopPadding: Dp,
    editor: CulinaryPreorderEditor,
    colors: PreorderColors,
    canSubmit: Boolean,
    accentColor: Color,
    model: SessionViewModel,
    storeId: MutableState<String>,
    dishId: MutableState<String>,
    date: String,
    dateChoice: MutableState<String?>,
    weight: MutableState<String>,
    note: MutableState<String>,
    isEditable: Boolean,
    onClose: () -> Unit,
    isEdit: Boolean,
    stores: Map<String, String>,
    storePickerOpen: MutableState<Boolean>,
    dishes: List<CulinaryPreorderDish>,
    dishPickerOpen: MutableState<Boolean>,
    datePickerOpen: MutableState<Boolean>,
) {
    val focusManager = LocalFocusManager.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = contentTopPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PreorderText(
                text = stringResource(if (isEdit) R.string.culinary_preorder_edit else R.string.culinary_preorder_form),
                color = colors.title,
                sizeSp = 23,
                lineSp = 28,
                weight = FontWeight.Bold,
            )
            Spacer(Modifier.height(11.5.dp))

            PreorderSelector(
                label = stringResource(R.string.culinary_preorder_recipient),
                value = stores[storeId.value] ?: stringResource(R.string.culinary_preorder_choose_store),
                icon = '\uf8b5',
                colors = colors,
                enabled = isEditable && stores.isNotEmpty(),
            ) {
                // Focus is cleared before the picker opens, so a text field being edited loses
                // focus first.
                focusManager.clearFocus()
                storePickerOpen.value = true
            }
            Spacer(Modifier.height(12.dp))
            PreorderSelector(
                label = stringResource(R.string.culinary_preorder_dish),
                value = dishes.firstOrNull { it.id == dishId.value }?.name
                    ?: stringResource(R.string.culinary_preorder_choose_dish),
                icon = '\uf914',
                colors = colors,
                enabled = isEditable && dishes.isNotEmpty(),
            ) {
                focusManager.clearFocus()
                dishPickerOpen.value = true
            }
            Spacer(Modifier.height(16.dp))
            PreorderText(
                text = stringResource(R.string.culinary_preorder_weight),
                color = colors.title,
                sizeSp = 17,
                lineSp = 21,
                weight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            PreorderEntry(
                value = weight.value,
                onValueChange = { weight.value = it },
                hint = R.string.culinary_preorder_weight_hint,
                label = R.string.culinary_preorder_weight,
                colors = colors,
                enabled = isEditable,
                singleLine = true,
            )
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The options row is given the same weight state as the entry above.
                weightOptionsRow(colors, isEditable, weight)
            }
            Spacer(Modifier.height(12.dp))
            PreorderSelector(
                label = stringResource(R.string.culinary_preorder_date),
                value = date.split('-').asReversed().joinToString("."),
                icon = '\uf5b0',
                colors = colors,
                enabled = isEditable,
                highlight = if (date == culinaryDay()) colors.calendarAccent else colors.warning,
            ) {
                focusManager.clearFocus()
                datePickerOpen.value = true
            }
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The date is passed as a plain string, while dateChoice is the state the options
                // row can change.
                dateOptionsRow(date, colors, accentColor, isEditable, dateChoice)
            }
            Spacer(Modifier.height(14.dp))
            PreorderText(
                text = stringResource(R.string.culinary_preorder_note),
                color = colors.title,
                sizeSp = 17,
                lineSp = 21,
                weight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            PreorderEntry(
                value = note.value,
                onValueChange = {
                    // Notes are capped at 500 code points
                    val value = if (it.codePointCount(0, it.length) > 500) {
                        // The cut uses a code-point offset rather than a char index, so a
                        // surrogate pair is never split. A paste of 501 code points keeps only the
                        // first 500; the rest is dropped, not rejected.
                        it.substring(0, it.offsetByCodePoints(0, 500))
                    } else {
                        it
                    }
                    note.value = value
                },
                hint = R.string.culinary_preorder_note_hint,
                label = R.string.culinary_preorder_note,
                colors = colors,
                enabled = isEditable,
            )
            Spacer(Modifier.height(10.dp))
            PreorderText(
                text = stringResource(R.string.culinary_preorder_delivery_hint),
                color = colors.secondary,
                sizeSp = 15,
                lineSp = 21,
            )
        }
        if (editor.loadingDeliveryBoard) {
            PreorderText(
                text = stringResource(R.string.culinary_preorder_catalog_loading),
                color = colors.secondary,
                sizeSp = 15,
                lineSp = 20,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        // The retry action appears only with a delivery message, and it is disabled while the form
        // is not editable.
        editor.deliveryMessage?.let {
            PreorderText(
                text = stringResource(it),
                color = colors.warning,
                sizeSp = 15,
                lineSp = 20,
                modifier = Modifier.padding(top = 8.dp),
            )
            PreorderAction(
                label = stringResource(R.string.culinary_preorder_catalog_retry),
                color = colors.accent,
                background = Color.Transparent,
                strokeDp = 12.dp,
                sizeSp = 16,
                lineSp = 20,
                enabled = isEditable,
                modifier = Modifier.fillMaxWidth(),
                horizontalPadding = 12.dp,
                verticalPadding = 9.dp,
                onClick = { model.culinaryPreorderRetry() },
            )
        }
        editor.message?.let {
            PreorderText(
                text = stringResource(it),
                color = colors.error,
                sizeSp = 16,
                lineSp = 20,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        // While saving, the save button is replaced by a spinner that takes no clicks, so a second
        // submit cannot start until saving ends.
        if (editor.saving) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(51.dp)
                    .background(colors.border, RoundedCornerShape(15.dp)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // The button is enabled only when canSubmit is true. The state holders are passed
            // themselves rather than their values, so submitPreorder reads the current input.
            PreorderAction(
                label = stringResource(R.string.culinary_preorder_save),
                color = if (canSubmit) Color.White else colors.secondary,
                background = if (canSubmit) accentColor else colors.border,
                strokeDp = 15.dp,
                sizeSp = 17,
                lineSp = 21,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
                horizontalPadding = 18.dp,
                verticalPadding = 15.dp,
                onClick = { model.submitPreorder(date, storeId, dishId, dateChoice, weight, note) },
            )
        }
        // Close is tied to isEditable, so it is disabled whenever the form is locked.
        PreorderAction(
            label = stringResource(R.string.kitchen_close),
            color = colors.calendarAccent,
            background = Color.Transparent,
            strokeDp = 12.dp,
            sizeSp = 17,
            lineSp = 21,
            enabled = isEditable,
            modifier = Modifier.fillMaxWidth(),
            horizontalPadding = 20.dp,
            verticalPadding = 16.dp,
            onClick = onClose,
        )
    }
}
