/*
 * Renders the culinary overview body inside a Box: one lazy list that shows either the store
 * picker or the chosen store's dishes, plus centered overlays for loading and empty results. With
 * no store in culinary, the list holds the period control, an empty-stores notice and the stores
 * matching the query. Once a store is set, it lists the matching dishes, looking up each dish's
 * checks and drafts by id. Taps go to SessionViewModel methods, so this function keeps no state of
 * its own beyond the LazyListState it is given.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BoxScope.culinaryOverviewPullContent(
  snapshot: CulinarySnapshot?,
  culinary: SessionScreen.Culinary,
  state: LazyListState,
  muted: Color,
  now: State<*>,
  model: SessionViewModel,
  trimmedQuery: String,
  selection: List<*>,
  compact: Boolean,
  today: String,
  accent: Color,
) {
  // Dishes whose name, id or barcode contain the query, ignoring case
  val dishes = snapshot?.dishes.orEmpty()
    .filter { "${it.name} ${it.id} ${it.barcode ?: ""}".contains(trimmedQuery, ignoreCase = true) }
    .sortedBy { it.name }
  // The store picker gets wider side padding and tighter spacing than the dish list.
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    state = state,
    contentPadding = if (culinary.store == null) PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 24.dp) else PaddingValues(start = 4.dp, end = 4.dp, bottom = 28.dp),
    verticalArrangement = Arrangement.spacedBy(if (culinary.store == null) 6.dp else 10.dp),
  ) {
    if (snapshot != null && culinary.store == null) {
      item {
        CulinaryStorePeriodControl(culinary, now, model, muted)
      }
      if (snapshot.stores.isEmpty()) {
        item {
          Text(
            text = stringResource(R.string.culinary_stores_unavailable),
            modifier = Modifier.padding(20.dp),
            color = muted,
            fontSize = 16.sp,
          )
        }
      }
      // Stores are keyed by code, so codes must be unique among the filtered stores, because
      // LazyColumn rejects duplicate keys.
      items(
        items = snapshot.stores.filter { "${it.title} ${it.code}".contains(trimmedQuery, ignoreCase = true) },
        key = { it.code },
      ) { store ->
        CulinaryStoreRow(
          store = store,
          selection = selection,
          compact = compact,
          onClick = { model.openCulinaryStore(store) },
        )
      }
    } else if (snapshot == null) {
      // Leaves the list empty while no snapshot exists; the spinner below covers that case during
      // a refresh.
      return@LazyColumn
    } else {
      val snapshotChecks = snapshot.checks
      // Grouping once lets each row read its checks with a map lookup, matching product against
      // dish.id, instead of scanning every check per row.
      val checksByDish = snapshotChecks.groupBy { it.product }
      val draftsByDish = culinary.drafts.groupBy { it.product }
      // For example, when culinary.day is yesterday or a refresh is running, every row gets
      // editable = false, even if the snapshot allows editing.
      val dayEditable = snapshot.canEdit && culinary.day == today && !culinary.refreshing
      // Dishes are keyed by id, so ids must be unique in the filtered list.
      items(
        items = dishes,
        key = { it.id },
      ) { dish ->
        CulinaryDishRow(
          dish = dish,
          checks = checksByDish[dish.id].orEmpty(),
          draftCount = draftsByDish[dish.id].orEmpty().size,
          mine = model.factMatchesActor(checksByDish[dish.id].orEmpty(), includeDrafts = false),
          fact = model.isCurrentCulinaryDishFact(dish, now),
          editable = dayEditable,
          accent = accent,
          day = today,
          selection = selection,
          compact = compact,
          includeDrafts = culinary.expandedDishes.contains(dish.id),
          consumeExpandedDish = { model.consumeCulinaryExpandedDish(dish.id) },
          onSelect = { model.toggleCulinaryDraft(dish.id) },
          onExpand = { model.toggleCulinaryExpanded(dish.id) },
        )
      }
    }
  }
  // Shown only before the first snapshot arrives; a refresh with data already loaded keeps the
  // list visible.
  if (snapshot == null && culinary.refreshing) {
    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = accent)
  }
  // Only in dish mode: a query matching no dish name, id or barcode shows this message over the
  // empty list.
  if (culinary.store != null && snapshot != null && dishes.isEmpty()) {
    Text(
      text = stringResource(R.string.culinary_no_dishes),
      modifier = Modifier.align(Alignment.Center),
      color = muted,
      fontSize = 18.sp,
    )
  }

}
