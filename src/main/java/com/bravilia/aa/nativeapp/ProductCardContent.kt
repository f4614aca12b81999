package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** A catalog product card's body: the name, then the article and barcode. */
@Composable
internal fun ProductCardContent(product: CatalogProduct) {
    Column(Modifier.padding(16.dp)) {
        Text(product.name, style = MaterialTheme.typography.titleMedium)
        val barcode = product.barcode.split(',').map { it.trim() }.firstOrNull { it.isNotEmpty() }
        Text(
            if (barcode == null) stringResource(R.string.product_article, product.id) else stringResource(R.string.illiquids_article_barcode, product.id, barcode),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
