/*
 * Renders one string from a list as a square, centred, clickable grid cell, and clicking the cell
 * passes that string to the insert callback.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp

class ItemContent(
  private val items: List<String>,
  private val insert: (String) -> Unit
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // Looks items up by position, so the index must lie within items or the call throws
    // IndexOutOfBoundsException.
    val s = items[index]
    // aspectRatio(1f) makes the height equal the width, and the label and click action use the
    // same string, so accessibility services report a button named by its visible text.
    Box(
      modifier = Modifier.aspectRatio(1f)
        .semantics { contentDescription = s }
        .clickable(role = Role.Button, onClick = { insert(s) }),
      contentAlignment = Alignment.Center
    ) {
      // The box carries the semantics; the text's own are cleared.
      Text(s,
        Modifier.clearAndSetSemantics {},
        fontSize = 28.sp, lineHeight = 34.sp)
    }
  }
}
