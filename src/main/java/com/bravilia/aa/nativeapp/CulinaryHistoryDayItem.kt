/*
 * Draws one day of the culinary history list as a Compose lazy-list item: a date heading, then a
 * row of checkpoint tiles, one for each slot in controls. The class is itself the item content
 * function, so a lazy list calls it with its scope and an index into items. The heading tint and
 * each slot's reached flag come from string comparisons against nowDelegate's current value. Click
 * handlers are small action objects wrapped in remember, so they keep their identity across
 * recompositions while their keys stay the same.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

class CulinaryHistoryDayItem(
    private val items: List<CulinaryHistoryDay>,
    private val todayTint: Color,
    private val archive: Color,
    private val nowDelegate: MutableState<String>,
    private val controls: List<CulinarySlot>,
    private val times: Map<CulinarySlot, String>,
    private val view: CulinaryHistoryView,
    private val model: SessionViewModel,
    private val session: Session,
    private val dark: Boolean,
    private val accent: Color,
    private val muted: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val day = items[index]
    // yyyy-MM-dd is shown as dd.MM.yyyy
    val dateLabel = day.date.split('-').asReversed().joinToString(".")
    // The today tint needs the part of nowDelegate before its first space to equal the day's date
    // exactly; with no space, substringBefore returns the whole value, which then has to match.
    val dateColor = if (day.date == nowDelegate.value.substringBefore(' ')) todayTint else archive
    Column(modifier = Modifier.padding(top = 14.dp, bottom = 4.dp)) {
      val gap = 3.dp
      Text(
          dateLabel,
          modifier = Modifier.padding(start = gap, bottom = 6.dp),
          style = TextStyle(
              color = dateColor,
              fontSize = 16.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = storefrontFont,
              lineHeight = 20.sp,
          ),
      )
      Row(modifier = Modifier.fillMaxWidth()) {
        for (slot in controls) {
          // An entry in times overrides the slot's own default time.
          val time = times[slot] ?: slot.time
          // A slot counts as reached once the current time is at or past its time on that day
          val control = CulinaryControl(slot, time, nowDelegate.value.compareTo(day.date + " " + time) >= 0, false)
          val mean: BigDecimal? = day.intervalMeans[slot]
          val badge: CulinaryShipmentBadgeData? = day.shipmentBadges[slot]
          // weight(1f) splits the row width evenly between all slots, with gap on each side of
          // each tile.
          val tileModifier = Modifier.weight(1f).padding(horizontal = gap)
          val shipment: BigDecimal? = day.shipments[slot]
          val offline = view.offline
          // The checkpoint may be null when the day has none for this slot; the last flag marks a
          // mean that was adjusted.
          val tile = CulinaryHistoryTile(dateLabel, day.checkpoints[slot], mean, day.adjustedMeans.contains(slot))
          val openMeanEditor = remember(model) { OpenCulinaryMeanEditorAction(model) }
          // Without the profile permission, null is passed, so the tile gets no mean action.
          val onAdjustMean: (() -> Unit)? =
              if (session.profile.canAdjustCulinaryMeans) openMeanEditor else null
          val onShipmentClick: (() -> Unit)? =
              if (badge != null && badge.opensDialog()) {
                remember(model, day, slot) { OpenCulinaryHistoryShipmentAction(model, day, slot) }
              } else {
                null
              }
          // Unlike the other handlers, the photo handler is created for every slot.
          val onPhotoClick = remember(model, day, slot) { OpenCulinaryHistoryPhotoAction(model, day, slot) }
          CulinaryCheckpointTile(
              tileModifier,
              control,
              null,
              null,
              shipment,
              session,
              offline,
              dark,
              accent,
              muted,
              model,
              null,
              onPhotoClick,
              tile,
              shipmentBadge = badge,
              onShipment = onShipmentClick,
              onMean = onAdjustMean,
          )
        }
      }
    }
  }
}
