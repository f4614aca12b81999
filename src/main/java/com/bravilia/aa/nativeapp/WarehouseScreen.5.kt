package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun WarehouseSegments(
  collected: Boolean,
  open: Int,
  done: Int,
  palette: TaskPalette,
  select: (Boolean) -> Unit,
) {
  val shape = RoundedCornerShape(8.dp)
  // The outer padding sits outside the track fill. The inner 2 dp padding insets the tabs, so the
  // selected tab shows inside the track.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp)
        .background(warehouseControlFill(palette), shape)
        .padding(2.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // Each pair is the value a tab selects and its label. False lists open items and true done
    // items, so exactly one tab matches collected.
    listOf(
      false to stringResource(R.string.picking_open_count, open),
      true to stringResource(R.string.picking_done_count, done),
    ).forEach { (value, label) ->
      val selected = value == collected
      // Clip comes before background so the selected fill gets the same rounded shape.
      Box(
        modifier =
          Modifier
            .weight(1f)
            .heightIn(min = 33.dp)
            .clip(shape)
            .background(
              when {
                // Unselected tabs stay transparent so the track colour shows through.
                !selected -> Color.Transparent
                palette.dark -> Color(0xFF636366)
                else -> Color.White
              },
            )
            .selectable(
              selected = selected,
              onClick = { select(value) },
              role = Role.Tab,
            )
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          label,
          color = palette.ink,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.Center,
        )
      }
    }
  }
}
