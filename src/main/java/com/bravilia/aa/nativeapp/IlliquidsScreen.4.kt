package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
private fun IlliquidsProductScreen(
    screen: SessionScreen.Illiquids,
    position: IlliquidsPosition,
    insets: PaddingValues,
    model: SessionViewModel,
    secondary: Color,
    canEdit: Boolean,
    showReportButtons: Boolean,
) {
    val home = screen.analytics.home
    // Remembered on the row fields, so the fallback only changes when one of them does.
    val fallback = remember(position.article, position.name, position.barcode, position.unit) {
        CatalogProduct.fromRow(
            "",
            mapOf(
                "id" to position.article,
                "name" to position.name,
                "barcode" to position.barcode,
                "unit" to position.unit,
            ),
        )
    }
    // The row-built fallback shows until the detail loads, and stays if the lookup returns null.
    val product by produceState(fallback, home.session, fallback, position.store) {
        value = model.illiquidsDetailProduct(position)
            ?: fallback
    }
    // key() drops the remembered flow when session, product id or store changes; remember alone
    // would keep collecting the old product's details.
    val details by key(home.session, fallback.id, position.store) {
        remember { model.catalogProductDetails(fallback) }.collectAsStateWithLifecycle(initialValue = null)
    }
    val editor = screen.editor
    // Sales stay null while an editor is open or when details don't show daily sales, and reload
    // whenever details or the editor's presence changes.
    val sales by key(home.session, fallback.id, position.store, details, editor != null) {
        produceState<CatalogDailySales?>(null) {
            if (editor != null) return@produceState
            val storeDetails = details?.takeIf { it.showsDailySales } ?: return@produceState
            value = model.catalogDailySales(position.article, storeDetails, false)
            // Unless offline, a second load with the flag set replaces the first result when it yields sales.
            if (!home.offline) value = model.catalogDailySales(position.article, storeDetails, true) ?: value
        }
    }
    val sync: (@Composable () -> Unit)? =
        if (editor != null) {
            { IlliquidsEditorSheet(editor, model, canEdit, home, showReportButtons) }
        } else {
            null
        }
    CatalogProductDetail(
        product,
        details,
        sales,
        CatalogStoreContext(home.session.profile.storeCode, position.store),
        insets,
        model::closeIlliquids,
        model::leaveIlliquids,
        model,
        null,
        null,
        sync,
        { IlliquidsPositionSummary(editor, position, secondary, details) },
        editor != null,
        if (editor != null) 1.5f else 1.0f,
    )
}
