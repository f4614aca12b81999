/*
 * Shows one product's no-sales report history from a CatalogProductReports value: a header, then a
 * spinner, a message or a list of entries. The choice depends on reports.loading and
 * reports.entries. Null entries while loading show the spinner, and null entries otherwise show
 * the failure text. reportFact turns each yes/no/unknown fact into its string.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The product's past no-sales report rows, newest first. */
@Composable
internal fun CatalogProductReportsScreen(reports: CatalogProductReports, state: LazyListState, insets: PaddingValues, model: SessionViewModel) {
    val palette = TaskPalette(artDarkTheme())
    Column(Modifier.fillMaxSize().background(palette.page).padding(insets)) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            // The header's two actions go to the model's closeSearch and homeFromProductSearch.
            NoSalesReportHeader(reports.product.name, '\uf15c', reports.store, model::closeSearch, model::homeFromProductSearch)
        }
        val entries = reports.entries
        when {
            // The spinner shows only while loading with no entries yet, so entries already present
            // stay visible during a reload.
            reports.loading && entries == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            entries.isNullOrEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Null entries here show the failure text, and an empty list shows the
                // empty-history text.
                Text(stringResource(if (entries == null) R.string.catalog_reports_failed else R.string.no_sales_history_empty), color = palette.muted, fontFamily = storefrontFont)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), state, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keys join store and file name, so each store/file pair must be unique.
                items(entries, key = { "${it.store}/${it.fileName}" }) { entry ->
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(palette.card)
                            .padding(12.dp),
                    ) {
                        Text("${entry.store} · ${entry.date}", color = palette.ink, fontSize = 15.sp, fontFamily = storefrontFont)
                        // The manager line appears only when a manager is known.
                        entry.manager?.let { Text(it, color = palette.muted, fontSize = 13.sp, fontFamily = storefrontFont) }
                        Text(
                            stringResource(R.string.catalog_report_facts, entry.showcase, reportFact(entry.priceTag), reportFact(entry.available)),
                            color = palette.ink, fontSize = 13.sp, fontFamily = storefrontFont,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A null fact reads as unknown rather than as no.
 */
@Composable
private fun reportFact(value: Boolean?): String = stringResource(
    when (value) {
        true -> R.string.catalog_report_yes
        false -> R.string.catalog_report_no
        null -> R.string.catalog_report_unknown
    },
)
