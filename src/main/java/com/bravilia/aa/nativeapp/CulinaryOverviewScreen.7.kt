package com.bravilia.aa.nativeapp

import android.app.DatePickerDialog
import android.content.Context
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

// Opens a date picker preset to the given yyyy-MM-dd date and limited to the given range.
private fun showCulinaryDatePicker(
    selectedDate: String,
    context: Context,
    onDateSelected: (String) -> Unit,
    minDate: String,
    maxDate: String
) {
    // Needs three numeric dash-separated parts, otherwise destructuring or toInt throws.
    val (year, month, day) = selectedDate.split('-').map { it.toInt() }
    // DatePickerDialog months run 0–11, so the month goes in as month - 1 and comes back +1; a
    // month of 03 opens as index 2.
    val dialog = DatePickerDialog(
        context,
        { _, pickedYear, pickedMonth, pickedDay ->
            onDateSelected(String.format(Locale.ROOT, "%04d-%02d-%02d", pickedYear, pickedMonth + 1, pickedDay))
        },
        year,
        month - 1,
        day
    )
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    // A malformed bound makes parse throw ParseException rather than return null.
    format.parse(minDate)?.let { dialog.datePicker.minDate = it.time }
    format.parse(maxDate)?.let { dialog.datePicker.maxDate = it.time }
    dialog.show()
}

// Formats a weight without trailing zeros, using a comma as decimal separator.
fun culinaryWeight(value: BigDecimal): String =
    value.stripTrailingZeros().toPlainString().replace('.', ',')
