/*
 * Draws one emoji as a square tap target. A tap hands the emoji string back through the caller's
 * insert callback.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp

/** One emoji of the picker grid; a tap inserts it into the message. */
@Composable
internal fun MessengerEmojiItem(emoji: String, insert: (String) -> Unit) {
    // aspectRatio(1f) makes each cell as tall as the width the grid gives it. Every emoji
    // therefore sits centred in a square tile that is tappable over its whole area.
    Box(Modifier.aspectRatio(1f).clickable(role = Role.Button) { insert(emoji) }, contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = 26.sp)
    }
}
