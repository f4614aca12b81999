package com.bravilia.aa.nativeapp

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import kotlinx.coroutines.launch

/**
 * One position of a store's report. The row of NoSalesScreen.12 and the card of NoSalesReportCard.2
 * stay out of the build (their product-actions menu and metrics call names that exist nowhere), so the
 * row is drawn plainly from the built card parts: the check state's colours, name and barcode, the
 * check indicators with the edit entry, the warehouse request and the store's daily sales. A long press opens the position's
 * actions (as NoSalesScreen.13's menu): share, copy or save the card's image, a note with it; a swipe
 * opens it in the catalog.
 */
@OptIn(ExperimentalFoundationApi::class)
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
    val canEdit = !screen.locking && !locked && screen.canEditRow(row)
    val hasLocalPhoto = screen.drafts[row.id]?.localPhoto != null
    val dark = artDarkTheme()
    val state = if (locked) NoSalesCardState.Locked else visible.reportCardState(today, hasLocalPhoto)
    val background = when (state) {
        NoSalesCardState.Checked -> Color(if (dark) 0xFF0D2B0D else 0xFFE8F5E9)
        NoSalesCardState.Deferred -> Color(if (dark) 0xFF2C2416 else 0xFFFFF8E1)
        NoSalesCardState.Warehouse -> Color(if (dark) 0xFF172030 else 0xFFEBF2FF)
        NoSalesCardState.Locked -> Color(if (dark) 0xFF2C2C2E else 0xFFE5E5EA)
        NoSalesCardState.Unchecked -> if (dark) Color(0xFF1C1C1E) else Color.White
    }
    val shape = RoundedCornerShape(16.dp)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cardLayer = rememberGraphicsLayer()
    var menu by remember(row.id) { mutableStateOf(false) }
    var card by remember(row.id) { mutableStateOf<ArchiveOutput?>(null) }
    val name = visible.productName ?: visible.productId
    // The card's image, taken when the menu opens, serves each entry.
    if (menu) LaunchedEffect(Unit) { card = catalogCardImage(context.cacheDir, row.productId, cardLayer.toImageBitmap()) }
    val outputs = rememberPhotoOutputActions(card?.file) { card }
    // A swipe opens the position in the catalog (as NoSalesScreen.12's card search); Back returns to this place of the list.
    val catalog: ((Boolean) -> Unit)? = if (!screen.locking && !locked && screen.home.session.profile.canSearch) {
        { subgroup -> model.openNoSalesCatalog(row, subgroup, NoSalesListPosition(list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset)) }
    } else null
    Column(
        Modifier
            .drawWithContent {
                cardLayer.record { this@drawWithContent.drawContent() }
                drawLayer(cardLayer)
            }
            .reportCardSwipe(catalog)
            .combinedClickable(onLongClickLabel = stringResource(R.string.no_sales_position_actions), onLongClick = { menu = true }) {}
            .fillMaxWidth()
            .background(background, shape)
            .border(1.dp, Color(if (dark) 0xFF38383A else 0xFFE5E5EA), shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            visible.productName ?: visible.productId,
            color = if (dark) Color.White else Color.Black,
            fontFamily = storefrontFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
        )
        visible.barcode?.let { Text(it, color = Color(0xFF8E8E93), fontFamily = storefrontFont, fontSize = 13.sp) }
        ReportCardIndicators(
            visible,
            hasLocalPhoto = hasLocalPhoto,
            editInspection = if (canEdit) ({ model.editInspection(row) }) else null,
        )
        visible.requestQuantityDecimal?.let { quantity -> Row { WarehouseRequestBadge(quantity) } }
        screen.dailySales?.let { NoSalesDailySalesTable(it, row.productId, row.storeCode, true) }
        DropdownMenu(menu, { menu = false }) {
            val ready = card != null
            DropdownMenuItem({ Text(stringResource(R.string.no_sales_position_share)) }, { menu = false; outputs.share() }, enabled = ready)
            DropdownMenuItem({ Text(stringResource(R.string.no_sales_position_copy_image)) }, {
                menu = false
                scope.launch { copyVerificationPhoto(true, { card }, { null }, context, name) }
            }, enabled = ready)
            DropdownMenuItem({ Text(stringResource(R.string.no_sales_position_save_image)) }, { menu = false; outputs.save() }, enabled = ready)
            if (!screen.offline && model.notesAvailable(screen.home.session)) {
                DropdownMenuItem({ Text(stringResource(R.string.catalog_product_note)) }, {
                    menu = false
                    card?.let { model.openCatalogProductNote(CatalogProduct.fromRow("", mapOf("id" to row.productId, "name" to name, "barcode" to row.barcode)), it) }
                }, enabled = ready)
            }
        }
    }
}
