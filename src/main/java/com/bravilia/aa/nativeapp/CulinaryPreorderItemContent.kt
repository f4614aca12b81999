/*
 * Renders one preorder card per lazy-list index, with a 12dp gap below it; tapping a card writes
 * that item into the shared selected state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CulinaryPreorderItemContent(
    private val items:List<CulinaryPreorderItem>,
    private val colors:PreorderColors,
    private val dayView:CulinaryPreorderView,
    private val today:String,
    private val selected:MutableState<CulinaryPreorderItem?>,
){
    @Composable
    operator fun invoke(scope:LazyItemScope,index:Int){
        // An index outside items throws, so the lazy list's item count has to come from this same
        // list.
        val item=items[index]
        PreorderCard(
            item,colors,colors.date(dayView.day,today),
        ){selected.value=item}
        Spacer(Modifier.height(12.dp))
    }
}
