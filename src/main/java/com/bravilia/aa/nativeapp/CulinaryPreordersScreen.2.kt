package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.math.BigDecimal

// Content of one preorder day: the header with its filter panel, the date bar and the list of rows.
@Composable
private fun CulinaryPreorderDay(
    session: Session,
    colors: PreorderColors,
    date: String,
    model: SessionViewModel,
    accentColor: Color,
    listState: MutableState<*>,
    headerTint: Color,
    dayView: CulinaryPreorderView,
) {
    val rows = culinaryPreorderRows(dayView, session)
    val active = rows.filter { !it.row.cancelled }
    // Sums only non-cancelled rows, using BigDecimal so decimal weights add exactly, e.g. 0.1 +
    // 0.2 gives 0.3. With no active rows the total is zero.
    val totalW = active.fold(BigDecimal.ZERO) { acc, it -> acc + it.row.weight }
    // Held in a local so the null check below lets the compiler smart-cast it when reading catalog
    // and stores.
    val board = dayView.board
    // New preorders can only be added once the board is loaded and no card action is open.
    val canAdd = board != null && board.catalog.isNotEmpty() && board.stores.isNotEmpty()
        && !dayView.loading && dayView.cardAction == null
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            NoSalesReportHeader(
                title = stringResource(R.string.culinary_preorders),
                date = null,
                onDateChange = null,
                onBack = model::navigateBack,
                onRefresh = model::refreshCulinaryPreorders,
                filterButtonTint = headerTint,
                headerFontFamily = storefrontFont,
                filterPanel = { PreorderFilterPanel(dayView, canAdd, model, headerTint) },
            )
        }
        // Placed outside the LazyColumn so the date bar stays fixed while the rows scroll.
        PreorderDateBar(dayView, colors, date, model)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // Gets the full row list, cancelled rows included, as well as the active subset and
            // its total weight.
            preorderDayItems(dayView, rows, colors, accentColor, totalW, active, canAdd, model, date, listState)
        }
    }
}
