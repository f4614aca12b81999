/*
 * Builds the item body for a lazy list of report entries, drawing each entry as a timeline row and
 * sending its actions back to the session view model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The returned lambda reads items by index, so every index must be within the bounds of items;
 * view supplies the product, sales map and catalog card that every row shares.
 */
internal fun ReportItemsContent(items: List<CatalogReportEntry>, view: CatalogProductReports, palette: TaskPalette, model: SessionViewModel): (@Composable LazyItemScope.(Int) -> Unit) = @Composable { i ->
                        val entry = items[i]
                        // Without an ISO date, sales stays null and the row gets no sales markers.
                        val iso = entry.isoDate
                        CatalogReportTimelineRow(
                            product = view.product,
                            entry = entry,
                            palette = palette,
                            locationRows = archiveSalesRows(
                                view.salesByStore, view.product.id, entry.store, view.catalogCard
                            ),
                            sales = iso?.let { d ->
                                ReportSalesMarkers(
                                    fromDate = d,
                                    days = markerDays(entry),
                                    onInspect = { text ->
                                        model.inspectCatalogReport(view, entry, text)
                                    },
                                )
                            },
                            onOpenPhoto = ReportSelectPhotoAction(model, view, entry),
                            onOpenArchiveProduct = ReportOpenProductAction(model, view, entry),
                        )
                    }
