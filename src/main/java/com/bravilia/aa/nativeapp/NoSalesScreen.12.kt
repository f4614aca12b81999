package com.bravilia.aa.nativeapp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

@Composable
internal fun NoSalesPositionRow(
    screen: SessionScreen.NoSales,
    row: NoSalesWireRow,
    visible: NoSalesWireRow,
    today: String,
    model: SessionViewModel,
    list: LazyListState,
    locked: Boolean = false,
) {
    // While the screen locks or the row is locked, neither editing nor the
    // search entries may fire.
    val actionable = !screen.locking && !locked
    val canEdit = actionable && screen.canEditRow(row)
    // The card is recorded into this layer so the product actions can use it;
    // only a row that may search gets one.
    val cardLayer = if (actionable && screen.home.session.profile.canSearch) rememberGraphicsLayer() else null
    val scope = rememberCoroutineScope()
    // The product actions menu, reset when the row or the store changes.
    var menu by remember(
        row.id,
        screen.store,
    ) { mutableStateOf(false) }
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block.
    val actionsLabel = stringResource(R.string.catalog_product_actions)
    val interaction = if (canEdit) {
        Modifier
    } else {
        // A row that cannot be edited opens the product actions menu on a long
        // press; the semantics expose the same action to accessibility services.
        Modifier
            .pointerInput(row.id) {
                // Gesture detection restarts whenever row.id, the pointerInput key, changes.
                detectTapGestures(onLongPress = { menu = true })
            }
            .semantics {
                onLongClick(label = actionsLabel) {
                    menu = true
                    // Returning true reports the long click as handled.
                    true
                }
            }
    }
    // Without a layer the card has no actions menu, so it takes no interaction.
    val cardModifier = if (cardLayer == null) {
        Modifier
    } else {
        interaction.drawWithContent {
            // Record the card's content into the layer, then draw it from there.
            cardLayer.record {
                // Inside record the receiver is the layer's draw scope, so the outer
                // ContentDrawScope must be named to draw the card's own content.
                this@drawWithContent.drawContent()
            }
            // The content is drawn only through the layer, so the card still appears on screen
            // once.
            drawLayer(cardLayer)
        }
    }
    // A row without a draft that picking already collected shows as collected.
    val displayRow = if (!screen.drafts.containsKey(row.id) && screen.picking?.isCollected(row) == true) {
        // The collected flag is applied to the visible row, while the draft and picking checks use
        // the source row. A row with a draft keeps the visible row's own flag.
        visible.copy(collected = true)
    } else {
        visible
    }
    // Whether the row's draft holds a local photo, directly or through its
    // flutter source.
    val draft = screen.drafts[row.id]
    // Recomputed only when the draft object changes.
    val rowHasLocal = remember(draft) {
        draft?.localPhoto != null || draft?.flutterSource()?.localPhoto == true
    }
    // Null when there are no active products or none with this id.
    val product = screen.activeProducts?.get(row.productId)
    NoSalesReportCard(
        row = displayRow,
        inspection = product,
        showStore = true,
        saved = screen.dailySales,
        edited = true,
        storeLabel = today,
        conflict = screen.drafts[row.id]?.state == "Conflict",
        onEdit = if (canEdit) {
            // Remembered per model and row so the card receives the same lambda across
            // recompositions.
            remember(model, row) { { model.editInspection(row) } }
        } else {
            null
        },
        // null hides the search entries.
        onSearch = if (actionable && screen.home.session.profile.canSearch) {
            remember(
                model,
                row,
                list,
            ) {
                {
                    // Capture the list's current scroll position so the return
                    // from the catalog restores it.
                    val ret = NoSalesListPosition(
                        list.firstVisibleItemIndex,
                        list.firstVisibleItemScrollOffset,
                    )
                    // The card supplies the search argument. The saved position travels with it so
                    // the catalog can return to the same scroll place.
                    model.openNoSalesCatalog(
                        row,
                        it,
                        ret,
                    )
                }
            }
        } else {
            null
        },
        ssr = screen.reportNetworkSsr[row.productId],
        locked = locked,
        modifier = cardModifier,
        onLongClick = cardLayer?.let {
            // Open the product actions menu.
            { menu = true }
        },
        hasLocalPhoto = rowHasLocal,
    )
    // The menu flag can only become true through the layer-bound modifier or onLongClick, and both
    // exist only with a layer. The check keeps the layer non-null below.
    if (menu && cardLayer != null) {
        val context = LocalContext.current
        val density = LocalDensity.current.density
        // Null where no art legend host is provided: the entry hides with it.
        val remote = LocalArtLegend.current
        // Falls back to the product id when the row has no product name.
        val name = row.productName ?: row.productId
        val dismiss = { menu = false }
        // Notes can be sent only online, while no quick note is sending.
        val available = !screen.offline && !screen.quickNoteSending && model.notesAvailable(screen.home.session)
        // Whether the report already holds a checked entry for this product.
        val exported = available && NoSalesReport(
            screen.rows,
            screen.activeProducts,
        )
            .latestChecked(
                row.storeCode,
                row.productId,
            ) != null
        // One action serves both the export and the make-tag entries.
        val openPriceTag = remember(scope, dismiss, context, name, row, cardLayer, density, model) {
            { runPriceTagAction(scope, dismiss, context, name, row, cardLayer, density, model) }
        }
        val palette = TaskPalette(artDarkTheme())
        // Null when the model cannot print storefront price tags.
        val openPrintDemo = if (model.canPrintStorefrontPriceTag) remember(
            dismiss,
            list,
            model,
            row,
        ) {
            { openProduct(dismiss, list, model, row, model::printPriceTag) }
        } else {
            null
        }
        val openPreviewDemo = remember(dismiss, list, model, row) {
            { openProduct(dismiss, list, model, row, model::previewPriceTag) }
        }
        val openShareDemo = remember(dismiss, list, model, row) {
            { openProduct(dismiss, list, model, row, model::sharePriceTag) }
        }
        // Storefront printing shares the notes conditions: online, no quick note sending, and
        // notes available for the session.
        val printStorefront = if (available) remember(scope, dismiss, model, row, cardLayer, density) {
            { printStorefrontTag(scope, dismiss, model, row, cardLayer, density) }
        } else {
            null
        }
        // Close the menu first, then search the product on the web.
        val searchWeb = remember(dismiss, context, name) {
            {
                dismiss()
                openCatalogWebSearch(context, name)
            }
        }
        val openMessenger = if (model.messengerAvailable(screen.home.session)) remember(
            dismiss,
            list,
            model,
            row,
        ) {
            { openProduct(dismiss, list, model, row) { model.openCatalogMessenger() } }
        } else {
            null
        }
        val sendDesktop = if (remote == null) {
            null
        } else {
            remember(dismiss, remote) {
                {
                    dismiss()
                    remote.enter()
                }
            }
        }
        CatalogProductActions(
            productName = name,
            palette = palette,
            onDismiss = dismiss,
            onExportTag = openPriceTag,
            onMakeTag = openPriceTag,
            onPrintTag = openPrintDemo,
            onPreviewTag = openPreviewDemo,
            onShareTag = openShareDemo,
            onPrintStorefrontTag = printStorefront,
            onSearchWeb = searchWeb,
            onMessenger = openMessenger,
            onSendToDesktop = sendDesktop,
            onSharePublicLink = if (!exported) {
                // Only a product with a checked entry gets a public link. Because exported
                // requires available, this entry also needs the notes conditions.
                null
            } else {
                remember(scope, dismiss, model, row, cardLayer, density) {
                    { exportStorefrontTag(scope, dismiss, model, row, cardLayer, density) }
                }
            },
        )
    }
}
