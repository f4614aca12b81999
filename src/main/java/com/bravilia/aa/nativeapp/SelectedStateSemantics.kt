package com.bravilia.aa.nativeapp

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

/** Marks a list card as selected or not for accessibility services. */
internal class SelectedStateSemantics(private val selected: Boolean) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = selected
    }
}
