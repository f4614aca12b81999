/*
 * Shows the culinary section as either one dish's detail screen or a day-by-day list of controls
 * for the selected store. When the state carries a detail, only the detail screen is drawn.
 * Otherwise a search toggle row sits above content that fades between days, with neighbouring-day
 * labels, a store summary, a queue banner and a pull-to-refresh list. All shown data comes from
 * the passed SessionScreen.Culinary. Every refresh action, whether banner or pull gesture, goes
 * back through viewModel.refreshCulinary.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.Crossfade
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Date

@OptIn(ExperimentalMaterial3Api::class, ExperimentalAnimationApi::class)
@Composable
internal fun CulinaryOverviewScreen(
    culinary: SessionScreen.Culinary,
    contentPadding: PaddingValues,
    viewModel: SessionViewModel,
    compact: Boolean,
    bannerColor: Color,
    earliestDay: String,
    latestDay: String
) {
    val focusManager = LocalFocusManager.current
    var searchActive by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // Captured once on first composition and never reassigned, so controls are always computed
    // against the moment the screen first appeared, not the current clock.
    val now by remember { mutableStateOf(Date()) }
    val fallbackTitle = stringResource(R.string.culinary_title)

    val detail = culinary.detail
    // A non-null detail short-circuits the whole list UI, including the search row.
    if (detail != null) {
        Surface {
            CulinaryDishOverviewScreen(
                detail,
                culinary.home.session,
                culinary.offline,
                contentPadding,
                viewModel
            )
        }
        // The early return is needed so the list layout below is not also emitted inside this
        // composable.
        return
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (searchActive) {
                    TextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true
                    )
                }
                // One button both opens and closes search; the text field only exists while
                // searchActive is true.
                IconButton(onClick = {
                    searchActive = !searchActive
                    // Leaving search mode drops the query and the keyboard focus
                    if (!searchActive) {
                        searchQuery = ""
                        focusManager.clearFocus()
                    }
                }) {
                    Icon(Icons.Default.Search, contentDescription = null)
                }
            }
            // The pair carries the full screen state plus its day, and contentKey picks only the
            // day. So the fade animates only when the day changes, while other state updates
            // redraw the current content in place.
            updateTransition(culinary to culinary.day).Crossfade(contentKey = { it.second }) { (screen, day) ->
                val snapshot = screen.snapshot
                val stores = snapshot?.stores.orEmpty()
                // Matches the selected store by code; it is null when screen.store is null or no
                // store in the snapshot has that code.
                val store = stores.firstOrNull { it.code == screen.store }
                // Keyed on snapshot and now, so the control list is rebuilt only when a different
                // snapshot arrives, not on every recomposition.
                val controls = remember(snapshot, now) {
                    snapshot?.controls(now).orEmpty()
                }
                // Created inside the crossfade content, so each day's content keeps its own scroll
                // position.
                val listState = rememberLazyListState()
                // A different store starts at the top of the list
                LaunchedEffect(screen.store) {
                    listState.scrollToItem(0)
                }
                // The shifted days are compared as strings against the bounds. For example, with
                // earliestDay equal to screen.day, the day before falls below it and olderDay
                // becomes null. Both neighbours are hidden while a refresh runs.
                val olderDay = shiftedCulinaryDay(screen.day, -1)?.takeIf {
                    !screen.refreshing && it >= earliestDay
                }
                val newerDay = shiftedCulinaryDay(screen.day, 1)?.takeIf {
                    !screen.refreshing && it <= latestDay
                }
                Column(modifier = Modifier.fillMaxSize()) {
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // An empty string stands in for a missing neighbour, keeping three
                            // slots so SpaceBetween holds the current day in the middle.
                            Text(text = olderDay.orEmpty())
                            Text(text = screen.day.orEmpty())
                            Text(text = newerDay.orEmpty())
                        }
                    }
                    if (snapshot != null && snapshot.stores.isNotEmpty()) {
                        // The title falls back from the store's title to the raw store code, then
                        // to the resource title. The summary gets only the matched store, or every
                        // store when none matched.
                        CulinarySummary(
                            store?.title ?: screen.store ?: fallbackTitle,
                            store?.let { listOf(it) } ?: stores,
                            controls,
                            compact,
                            modifier = Modifier.padding(
                                start = 12.dp,
                                top = 6.dp,
                                end = 12.dp,
                                bottom = 12.dp
                            )
                        )
                    }
                    // An explicit screen message takes priority over a queue error. Both are
                    // string resource ids passed to stringResource.
                    val message = screen.message ?: screen.queue.error
                    if (message != null) {
                        CulinaryQueueBanner(
                            stringResource(message),
                            compact,
                            bannerColor,
                            screen.refreshing,
                            viewModel::refreshCulinary
                        )
                    } else if (screen.queue.count > 0) {
                        // The pending-count banner appears only when there is no message and the
                        // queue count is positive, so a count of zero shows no banner.
                        CulinaryQueueBanner(
                            stringResource(R.string.culinary_pending_count, screen.queue.count),
                            compact,
                            bannerColor,
                            screen.refreshing,
                            viewModel::refreshCulinary
                        )
                    }
                    // weight(1f) gives the list all height left after the header, summary and
                    // banner.
                    PullToRefreshBox(
                        isRefreshing = screen.refreshing,
                        onRefresh = viewModel::refreshCulinary,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // Each control is rendered as its toString text. An empty or null
                            // snapshot yields an empty list.
                            items(controls) { control ->
                                Text(
                                    text = control.toString(),
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
