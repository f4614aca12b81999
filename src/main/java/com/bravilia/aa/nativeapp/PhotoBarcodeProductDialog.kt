/*
 * Shows a dialog with a product found from a photo's barcode. It has one close button, which does
 * the same as dismissing.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The product a barcode read from a photo names: its name, article and barcode. */
@Composable
internal fun PhotoBarcodeProductDialog(product: CatalogProduct, close: () -> Unit) {
    // Tapping outside and the close button both call close, so the caller decides when the dialog
    // goes away.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.kitchen_close)) } },
        title = { Text(product.name) },
        text = {
            Column {
                // The article line shows product.id.
                Text(stringResource(R.string.product_article, product.id))
                // An empty barcode leaves out the whole line, not just an empty value.
                product.barcode.takeIf(String::isNotEmpty)?.let { Text(stringResource(R.string.product_barcode, it)) }
            }
        },
    )
}
