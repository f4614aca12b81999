/*
 * Keeps the no-sales check form in saveable composable state keyed by the row id, seeded from the
 * queued draft when there is one and otherwise from the row. Inputs change only that local state.
 * Nothing reaches the caller until Save packs the values into a NoSalesChoice for
 * onSaveInspection. While saving is true, every control drawn here is disabled. Reset and Cancel
 * only call the caller's callbacks.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/**
 * The check of one no-sales position (the inspection form's editor): showcase, price tag,
 * availability, the warehouse request, the exclusion date and, with a wrong price tag, the print
 * format. It starts from the position's queued draft, else from its last check; the photo is drawn
 * by [photoField]. Saving hands the entered values on as a [NoSalesChoice].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NoSalesEditor(
    row: NoSalesWireRow,
    draft: NoSalesDraft?,
    saving: Boolean,
    photoField: (@Composable () -> Unit)? = null,
    onResetRequest: (() -> Unit)?,
    onSaveInspection: (NoSalesChoice) -> Unit,
    onClose: () -> Unit,
) {
    // The seed runs once per row id and survives recreation; another row gets a fresh seed. A
    // draft value wins over the row: draft showcase 2 with row showcase 1 starts at 2.
    var showcase by rememberSaveable(row.id) { mutableStateOf(draft?.showcase ?: row.showcase) }
    var priceTag by rememberSaveable(row.id) { mutableStateOf(draft?.priceTag ?: row.priceTag) }
    // Numbers are edited as text, with null shown as an empty field; availability 5 becomes "5".
    // The text is handed on unparsed in NoSalesChoice.
    var availability by rememberSaveable(row.id) { mutableStateOf((draft?.availability ?: row.availability)?.toString().orEmpty()) }
    var quantity by rememberSaveable(row.id) { mutableStateOf((draft?.quantity ?: row.requestQuantity)?.toString().orEmpty()) }
    // A draft's exclusion edit is shown as it is. The row's date is cut to its first 10
    // characters, the same cut the Save comparison uses.
    var exclusion by rememberSaveable(row.id) { mutableStateOf(draft?.exclusionEdit ?: row.excludeUntil?.take(10).orEmpty()) }
    // The print format always starts unselected.
    var print by rememberSaveable(row.id) { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(row.productName ?: row.productId, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, fontFamily = storefrontFont)
        row.barcode?.let { Text(it, fontFamily = storefrontFont) }
        Text(stringResource(R.string.verification_showcase), fontWeight = FontWeight.Medium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip stores its number in showcase; the order shown is 1, 2, 3, then 0.
            listOf(1 to R.string.verification_visible, 2 to R.string.verification_mixed, 3 to R.string.verification_hidden, 0 to R.string.verification_absent)
                .forEach { (value, label) -> FilterChip(showcase == value, { showcase = value }, { Text(stringResource(label)) }, enabled = !saving) }
        }
        Text(stringResource(R.string.verification_price_tag), fontWeight = FontWeight.Medium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Price tag 1 is the correct-tag chip and 0 the incorrect one.
            listOf(1 to R.string.verification_correct_tag, 0 to R.string.verification_incorrect_tag)
                .forEach { (value, label) -> FilterChip(priceTag == value, { priceTag = value }, { Text(stringResource(label)) }, enabled = !saving) }
        }
        // Availability counts only when the product is not on show (NoSalesValues drops it otherwise).
        if (showcase == 0 || showcase == 3) {
            OutlinedTextField(availability, { availability = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text(stringResource(R.string.verification_availability)) }, singleLine = true)
        }
        OutlinedTextField(quantity, { quantity = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text(stringResource(R.string.no_sales_check_request)) }, singleLine = true)
        OutlinedTextField(exclusion, { exclusion = it }, Modifier.fillMaxWidth(), enabled = !saving, label = { Text(stringResource(R.string.no_sales_check_exclusion)) }, singleLine = true)
        // The print format choice appears only while the incorrect-tag chip (0) is selected.
        if (priceTag == 0) {
            Text(stringResource(R.string.no_sales_check_print), fontWeight = FontWeight.Medium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StorefrontPriceTagFormat.entries.forEach { format ->
                    FilterChip(print == format.wireName, { print = format.wireName.takeUnless { it == print } }, { Text(stringResource(format.label)) }, enabled = !saving)
                }
            }
        }
        // The caller's photo field, if given, sits between the inputs and the buttons.
        photoField?.invoke()
        // Save needs both showcase and priceTag chosen, which may be missing when there is neither
        // a draft nor an earlier check. The print is turned back into its format by wireName with
        // a count of 1; no match gives null.
        Button(
            onClick = {
                onSaveInspection(
                    NoSalesChoice(
                        showcase, priceTag, availability, quantity,
                        // An unchanged date is no edit; a cleared one removes the exclusion.
                        exclusion.trim().takeUnless { it == row.excludeUntil?.take(10).orEmpty() },
                        StorefrontPriceTagFormat.entries.firstOrNull { it.wireName == print }?.let { NoSalesPrint(it, 1) },
                    ),
                )
            },
            enabled = !saving && showcase != null && priceTag != null,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.no_sales_check_save)) }
        // The reset button appears only when the caller supplies a reset callback.
        onResetRequest?.let { reset ->
            TextButton(reset, Modifier.fillMaxWidth(), enabled = !saving) { Text(stringResource(R.string.no_sales_check_reset)) }
        }
        // Cancel only calls onClose; nothing is handed to onSaveInspection.
        TextButton(onClose, Modifier.fillMaxWidth(), enabled = !saving) { Text(stringResource(R.string.verification_cancel)) }
    }
}
