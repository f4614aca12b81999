/*
 * Chooses the view for a SessionScreen.NoSales value and routes every user action to
 * SessionViewModel. When the screen is not open it shows the analytics dashboard. Otherwise an
 * editor takes precedence, then the catalog, the queue, the store report and the store overview,
 * in that order. The verification feedback overlay is drawn last in both open layouts, so it sits
 * above the content.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Picks the screen for a sales session: the analytics dashboard, the inspection editor, or the
// catalog, queue, report and overview views, with the verification and print overlays.
@Composable
fun NoSalesScreen(
    screen: SessionScreen.NoSales,
    insets: PaddingValues,
    model: SessionViewModel,
    inspectionStates: SaveableStateHolder
) {
    // Back is registered before any branch, so it calls closeNoSales from the dashboard, the
    // editor and the list views alike.
    BackHandler(onBack = model::closeNoSales)
    if (!screen.open) {
        AnalyticsDashboard(screen, insets, model)
        return
    }
    val isDark = artDarkTheme()
    // Keying on filter, query and store throws away the remembered list state when any of them
    // changes. The new state starts at the saved reportListPosition, or at index 0 and offset 0
    // when there is none.
    val state = key(screen.filter, screen.query, screen.store) {
        val listPosition = screen.reportListPosition
        rememberLazyListState(
            listPosition?.index ?: 0,
            listPosition?.offset ?: 0
        )
    }
    // The auto-expand flag resets for each store and highlighted product. It starts true only when
    // a saved list position exists, and ReportContent clears it through onAutoExpanded.
    var autoExpand by rememberSaveable(screen.store, screen.highlightedProduct) {
        mutableStateOf(screen.reportListPosition != null)
    }
    val editor = screen.editor
    
    // An editor fills the screen and returns early, so the catalog, queue and report views are not
    // composed while one is set.
    if (editor != null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // checkNotNull throws IllegalStateException if inspectionStateKey gives null while an
            // editor exists. The key scopes the editor's saveable state inside the caller's
            // holder.
            val key = checkNotNull(inspectionStateKey(screen))
            inspectionStates.SaveableStateProvider(key) {
                NoSalesInspectionProduct(screen, editor, insets, model)
            }
            screen.verificationFailure?.let {
                NoSalesVerificationFailureDialog(it, isDark, model::dismissNoSalesVerificationFailure)
            }
            // The format picker appears only while a print operation is pending and nothing is
            // saving. Finishing without a choice passes null to finishInspectionPrint.
            if (screen.inspectionPrintOperation != null && !screen.saving) {
                StorefrontPrintFormat(
                    colors = StorefrontColors(isDark),
                    onFinish = { model.finishInspectionPrint(null) },
                    onSelect = { format, id ->
                        model.finishInspectionPrint(NoSalesPrint(format, id))
                    },
                    printing = true,
                    topChrome = screen.verificationFeedback != null
                )
            }
            screen.verificationFeedback?.let { feedback ->
                NoSalesVerificationFeedbackOverlay(
                    feedback = feedback,
                    isDark = isDark,
                    onDismiss = { model.dismissNoSalesVerificationFeedback(feedback) }
                )
            }
        }
        return
    }

    // Only the queue makes both flags false, and it gets 16dp of horizontal padding; every other
    // view gets 12dp. A catalog opened with no store counts as embedded chrome.
    val hasHeader = screen.store != null && !screen.queueOpen && screen.catalog == null
    val hasEmbeddedChrome = screen.store == null && !screen.queueOpen
    // contentColor is used only when hasEmbeddedChrome is false; otherwise a vertical gradient
    // replaces it.
    val contentColor = if (screen.queueOpen) {
        if (isDark) {
            Color(0xFF1C1C1E)
        } else {
            Color(0xFFF2F2F7)
        }
    } else {
        if (isDark) {
            Color.Black
        } else {
            Color(0xFFF2F2F7)
        }
    }
    
    val backgroundModifier = if (hasEmbeddedChrome) {
        val brush = if (isDark) {
            Brush.verticalGradient(listOf(Color.Black, Color(0xFF0C0C10)))
        } else {
            Brush.verticalGradient(listOf(Color(0xFFF2F2F7), Color(0xFFFFF7ED)))
        }
        Modifier.background(brush)
    } else {
        Modifier.background(contentColor)
    }

    val horizontalPadding = if (hasHeader || hasEmbeddedChrome) 12.dp else 16.dp

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The background comes before the inset padding, so it fills the area behind the insets
        // while the content is inset.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(backgroundModifier)
                .padding(insets)
                .padding(horizontal = horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val catalog = screen.catalog
            // The catalog is checked before the queue, so a catalog hides the queue even when
            // queueOpen is true.
            if (catalog != null) {
                NoSalesCatalogScreen(
                    session = catalog,
                    onClose = model::closeNoSales,
                    onBack = model::leaveNoSales,
                    onSelect = model::selectNoSalesCatalogProduct
                )
            } else if (screen.queueOpen) {
                NoSalesQueueScreen(screen, model)
            } else {
                val activeStore = screen.store
                if (activeStore != null) {
                    ReportContent(
                        sales = screen,
                        store = activeStore,
                        state = state,
                        model = model,
                        autoExpand = autoExpand,
                        onAutoExpanded = { autoExpand = false }
                    )
                } else {
                    NoSalesStoreOverviewContent(screen, model)
                }
            }
        }

        // Drawn after the Column in the same Box, so the overlay covers whichever view was chosen.
        screen.verificationFeedback?.let { feedback ->
            NoSalesVerificationFeedbackOverlay(
                feedback = feedback,
                isDark = isDark,
                onDismiss = { model.dismissNoSalesVerificationFeedback(feedback) }
            )
        }
    }
}
