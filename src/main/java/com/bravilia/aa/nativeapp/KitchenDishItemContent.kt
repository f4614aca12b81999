package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Item content for the grouped dish list: one card per dish key, expandable by tapping.
fun kitchenDishItemContent(
    items: List<Map.Entry<String, List<KitchenOrder>>>,
    colors: KitchenColors,
    openShipment: (KitchenShipment, List<KitchenOrder>) -> Unit,
    expanded: MutableState<Set<String>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    val key = entry.key
    val orders = entry.value
    val name = orders.first().name
    val expand = expanded.value.contains(key)
    val toggle = remember(expanded, key) {
        { expanded.value = if (key in expanded.value) expanded.value - key else expanded.value + key }
    }
    KitchenDishCard(key, name, null, orders, expand, colors, null, null, openShipment, toggle)
}
