package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Lazy list content: the stores heading, one item per store keyed by its code,
// and a message when there are no stores.
private fun LazyListScope.IlliquidsScreenStoreItems(
    overview: IlliquidsOverview,
    plain: Boolean,
    storeMap: Map<String, IlliquidsCategory>,
    session: Session,
    vm: SessionViewModel,
    textColor: Color,
) {
    item { IlliquidsStoresHeading(plain) }

    // Store codes are the item keys, so they must be unique within the list, since Compose rejects
    // duplicate keys. Stable keys also keep each item's state with its store when the list changes
    // order.
    items(
        count = overview.stores.size,
        key = { overview.stores[it].code },
    ) { index ->
        IlliquidsStoreItem(
            overview.stores,
            index,
            storeMap,
            session,
            plain,
            vm,
        )
    }
    // The heading is still shown when there are no stores, with this message below it.
    if (overview.stores.isEmpty()) {
        item {
            Box(
                modifier = Modifier.padding(20.dp),
                contentAlignment = Alignment.TopStart
            ) {
                IlliquidText(
                    text = stringResource(R.string.illiquids_no_stores),
                    color = textColor,
                    fontSize = 15,
                )
            }
        }
    }
}
