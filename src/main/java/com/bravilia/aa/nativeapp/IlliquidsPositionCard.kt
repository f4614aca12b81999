/*
 * Draws one stock position as a rounded, tappable card. The card shows the item's name, store,
 * article and barcodes, stock, price, two ssr lines, an optional chart, the receipt date and who
 * checked it, with a column of status tiles on the right. IlliquidsPositionCard reads the
 * IlliquidsPosition and its check. It hands the status column to IlliquidsPositionStatuses, which
 * builds each tile with IlliquidsPositionStatus. visiblePriceRange turns item.stockChart into an
 * optional lowest/highest price pair, which the card uses to show a price spread. The parsed
 * barcode list and the price range are held with remember, keyed on their inputs, so they are
 * recomputed only when those inputs change.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import java.util.Locale

/**
 * Colors shared by the card's price text and the status tiles.
 */
private val blue = Color(0xFF007AFF)
private val green = Color(0xFF34C759)
private val gray = Color(0xFF8E8E93)
private val orange = Color(0xFFFF9500)
private val red = Color(0xFFFF3B30)

/**
 * When enabled is false, both the swipe (openDetails) and the tap (open) are turned off. Passing
 * sales adds a daily sales table under the main row.
 */
@Composable
fun IlliquidsPositionCard(
  item: IlliquidsPosition,
  storeName: String?,
  ownStore: String?,
  collected: Boolean,
  dark: Boolean,
  enabled: Boolean,
  sales: NoSalesDailySales?,
  openDetails: () -> Unit,
  open: () -> Unit
) {
  val check = item.check
  // True only when a check exists and its checked flag is true; a null check counts as unchecked.
  val min = check?.checked == true
  val textColor = if (dark) Color(0xFFF2F2F7) else Color.Black
  val secondaryColor = Color(if (dark) 0xFFAEAEB2 else 0x993C3C43)
  // A checked position switches the background, border and shadow to green tints in both themes.
  val backgroundColor = if (min) {
    if (dark) Color(0xFF0D2B0D) else Color(0xFFE8F5E9)
  } else if (dark) Color(0xFF1C1C1E) else Color.White
  val borderColor = if (min) {
    if (dark) Color(0xFF22C55E).copy(alpha = 0.6f) else Color(0xFF4ADE80)
  } else if (dark) Color(0xFF38383A) else Color(0xFFE5E5EA)
  val shape = RoundedCornerShape(16.dp)
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .dropShadow(
        shape,
        Shadow(
          radius = 4.dp,
          color = if (min) {
            Color(0xFF22C55E).copy(alpha = if (dark) 0.25f else 0.12f)
          } else {
            Color.Black.copy(alpha = if (dark) 0.30f else 0.06f)
          },
          offset = DpOffset(0.dp, 2.dp)
        )
      )
      .clip(shape)
      .background(backgroundColor)
      .border(1.dp, borderColor, shape)
      // Swiping opens the details only while the card is enabled
      .reportCardSwipe(if (enabled) { { _: Boolean -> openDetails() } } else null, false)
      .clickable(enabled = enabled, role = Role.Button, onClick = open)
      .padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp)
  ) {
    // The left column takes all width left over by the status column, which keeps its natural
    // width.
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(4.dp)
      ) {
        Text(item.name, color = textColor, fontFamily = storefrontFont, fontSize = 16.sp, lineHeight = 19.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        storeName?.let { Text(it, color = secondaryColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // Splits on commas, trims, drops blanks and removes duplicates, so " 123, ,456,123"
        // becomes ["123","456"]. A null barcode gives an empty list.
        val barcodes = remember(item.barcode) {
          item.barcode
            ?.split(',')
            ?.mapNotNull { value -> value.trim().takeIf { it.isNotEmpty() } }
            ?.distinct()
            ?: emptyList()
        }
        // Shows only the first barcode plus a count of the rest, so ["123","456","789"] becomes
        // "123 (+2)". It is null when there are no barcodes.
        val barcodeLabel = barcodes.firstOrNull()?.let { first ->
          if (barcodes.size > 1) "$first (+${barcodes.size - 1})" else first
        }
        // With no barcode the shorter article-only string resource is used.
        val articleLine = if (barcodeLabel.isNullOrEmpty()) {
          stringResource(R.string.illiquids_article, item.article)
        } else {
          stringResource(R.string.illiquids_article_barcode, item.article, barcodeLabel)
        }
        Text(articleLine, color = textColor.copy(alpha = 0.78f), fontSize = 13.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium, fontFamily = storefrontFont, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
          ReportGlyph('\uF61A', textColor, 14)
          // A missing stock is shown as 0, and a missing unit falls back to the default unit
          // resource.
          val stock = item.stock ?: 0.0
          val unit = item.unit ?: stringResource(R.string.illiquids_default_unit)
          Text(
            stringResource(R.string.illiquids_stock_unit, stockQuantity(stock), unit),
            color = textColor,
            fontSize = 16.sp,
            lineHeight = 19.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = storefrontFont
          )
          // The whole price block is skipped when the item has no price. The spread threshold
          // comes from the "data_price_delta" setting, truncated to an Int, and defaults to 1 when
          // the setting is absent or not a number.
          item.price?.let { price ->
            val threshold = (LocalMobileSettings.current["data_price_delta"] as? Number)?.toInt() ?: 1
            val range = remember(item.stockChart, threshold) { visiblePriceRange(item.stockChart, threshold) }
            // When a spread exists, the main value is the highest store price, not item.price.
            val mainValue = stringResource(R.string.stock_actualization_price, illiquidsDecimal(range?.second ?: price))
            val deltaValue = range?.first?.let { previous ->
              val formatted = if (previous >= 100.0) {
                String.format(Locale.ROOT, "%.0f", previous)
              } else {
                illiquidsDecimal(previous)
              }
              stringResource(R.string.stock_actualization_price, formatted)
            }
            val priceText = buildAnnotatedString {
              // Splits at the first '.', drawing everything from the dot onward at 0.7em. If the
              // formatted text has no dot, the whole string stays full size.
              val decimalIndex = mainValue.indexOf('.').takeIf { it >= 0 } ?: mainValue.length
              append(mainValue.substring(0, decimalIndex))
              withStyle(SpanStyle(fontSize = 0.7.em)) { append(mainValue.substring(decimalIndex)) }
              // The spread minimum follows a gray " / " in smaller red text.
              deltaValue?.let {
                withStyle(SpanStyle(color = secondaryColor, fontWeight = FontWeight.Normal)) { append(" / ") }
                withStyle(SpanStyle(color = red, fontSize = 0.875.em)) { append(it) }
              }
            }
            // weight with fill = false lets the price shrink and end in an ellipsis instead of
            // pushing the stock text out.
            Text(
              priceText,
              color = blue,
              fontSize = 16.sp,
              lineHeight = 19.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = storefrontFont,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              modifier = Modifier.weight(1f, fill = false).padding(start = 4.dp)
            )
          }
        }
        Row(
          modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
          // The ssr column gets a slightly larger weight than the chart but never goes narrower
          // than 125dp.
          Column(
            modifier = Modifier.weight(1.15f).widthIn(min = 125.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
          ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
              ReportGlyph('\uF8B8', textColor, 14)
              // The network value is shown as given, while the store value is formatted with
              // illiquidsDecimal. Either falls back to "—" when null.
              IlliquidsSsr(stringResource(R.string.illiquids_network_ssr, item.networkSsr ?: "—"))
            }
            IlliquidsSsr(stringResource(R.string.illiquids_store_ssr, item.storeSsr?.let { illiquidsDecimal(it) } ?: "—"))
          }
          // The chart takes space only when there are store entries to plot.
          if (item.stockChart.isNotEmpty()) {
            IlliquidsStockChart(item, ownStore, dark, Modifier.weight(1f, fill = false))
          }
        }
        // Only the first 10 characters are used and must pass isIlliquidsDay. They are then
        // rearranged from positions 8–9, 5–6 and 0–3 into day.month.year with dots.
        item.receiptDate
          ?.take(10)
          ?.takeIf(::isIlliquidsDay)
          ?.let { day ->
            val formatted = "${day.substring(8, 10)}.${day.substring(5, 7)}.${day.substring(0, 4)}"
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
              // The quantity part appears only when a receipt quantity exists; the date is shown
              // either way.
              item.receiptQuantity?.let { quantity ->
                ReportGlyph('\uF61A', textColor, 14)
                Text(
                  stringResource(R.string.no_sales_receipt_quantity, stockQuantity(quantity)),
                  color = textColor,
                  fontSize = 15.sp,
                  lineHeight = 18.sp,
                  fontFamily = storefrontFont
                )
              }
              ReportGlyph('\uF62E', textColor, 14)
              Text(formatted, color = textColor, fontSize = 15.sp, lineHeight = 18.sp, fontFamily = storefrontFont)
            }
          }
        val manager = check?.manager
        // The checker line appears only for a checked position with a manager name.
        if (min && manager != null) {
          Row(
            modifier = Modifier.padding(top = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
          ) {
            ReportGlyph('\uF47E', Color(0xFF22C55E).copy(alpha = 0.7f), 13)
            val rawCheckedAt = check?.checkedAt.orEmpty()
            // Needs at least 16 characters with a valid day prefix. It builds "day.month
            // hour:minute" from positions 8–9, 5–6 and 11–15; otherwise only the manager's name is
            // shown.
            val checkedAt = rawCheckedAt
              .takeIf { it.length >= 16 && isIlliquidsDay(it.take(10)) }
              ?.let { "${it.substring(8, 10)}.${it.substring(5, 7)} ${it.substring(11, 16)}" }
            Text(
              checkedAt?.let { stringResource(R.string.illiquids_checked_by, manager, it) } ?: manager,
              color = secondaryColor,
              fontSize = 13.sp,
              lineHeight = 16.sp,
              fontFamily = storefrontFont,
              fontWeight = FontWeight.Medium,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis
            )
          }
        }
      }
      // Any non-null pending value counts as a pending check.
      IlliquidsPositionStatuses(check, item.pending != null, collected)
    }
    if (sales != null) {
      NoSalesDailySalesTable(sales, item.article, item.store, true)
    }
  }
}

/**
 * Returns the lowest and highest price among stores with stock when their spread
 * exceeds [threshold] percent, otherwise null.
 */
fun visiblePriceRange(stores: List<IlliquidsStoreStock>, threshold: Int): Pair<Double, Double>? {
  // Only stores with positive stock and a positive price count, so min is always above zero and
  // the division below is safe from zero.
  val prices = stores
    .filter { (it.stock ?: 0.0) > 0.0 }
    .mapNotNull { it.price?.takeIf { price -> price > 0.0 } }
  // No qualifying store gives null.
  val min = prices.minOrNull() ?: return null
  val max = prices.maxOrNull() ?: return null
  // The spread is a percentage of the minimum. With min 100 and max 103 it is 3, so threshold 1
  // returns (100, 103) and threshold 5 returns null. A single store gives 0, so it returns null
  // for any threshold of 0 or more.
  val difference = (max - min) / min * 100.0
  return (min to max).takeIf { difference > threshold }
}

/**
 * Shared styling for both ssr lines so they stay identical.
 */
@Composable
private fun IlliquidsSsr(value: String) {
  Text(value, color = blue, fontSize = 14.sp, lineHeight = 17.sp, fontWeight = FontWeight.Medium, fontFamily = storefrontFont)
}

@Composable
private fun IlliquidsPositionStatuses(check: IlliquidsCheck?, pending: Boolean, collected: Boolean) {
  // Showcase codes 0–3 each have their own glyph and color. Null or any other code falls back to
  // gray with the same glyph as code 1.
  val showcase = when (check?.showcase) {
    0 -> '\uF405' to red
    1 -> '\uF424' to green
    2 -> '\uF8E7' to blue
    3 -> '\uF662' to orange
    else -> '\uF424' to gray
  }
  // Price-tag code 0 is red, 1 is green, and anything else, including a null check, is gray.
  val price = when (check?.priceTag) {
    0 -> '\uF405' to red
    1 -> '\uF3FE' to green
    else -> '\uF48C' to gray
  }
  val availability = check?.availability
  // A zero or negative request quantity is treated as no request.
  val requested = check?.requestQuantity?.takeIf { it > 0 }
  // Order matters: collected wins over a pending request, which wins over availability. A negative
  // or null availability ends up gray.
  val picking = when {
    collected -> green
    requested != null -> orange
    availability != null && availability > 0 -> green
    availability == 0L -> red
    else -> gray
  }
  // Quarantine codes 1–3 pick specific labels; every other value uses the auto label.
  val quarantine = when (check?.quarantine) {
    1 -> R.string.illiquids_quarantine_two
    2 -> R.string.illiquids_quarantine_four
    3 -> R.string.illiquids_quarantine_five
    else -> R.string.illiquids_quarantine_auto
  }
  Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
    IlliquidsPositionStatus(showcase.first, showcase.second, stringResource(R.string.verification_showcase))
    IlliquidsPositionStatus(price.first, price.second, stringResource(R.string.verification_price_tag))
    // The format string gets 0 when nothing is requested, but the number badge only shows for a
    // real request.
    val quantity = requested ?: 0L
    IlliquidsPositionStatus(
      '\uF3F7',
      picking,
      stringResource(if (collected) R.string.illiquids_picking_collected else R.string.illiquids_picking_request, quantity),
      requested
    )
    // The quarantine tile turns blue once the check is marked checked.
    IlliquidsPositionStatus(
      '\uF402',
      if (check?.checked == true) blue else gray,
      stringResource(R.string.illiquids_quarantine_status, stringResource(quarantine))
    )
    // A photo being present both colors the tile green and switches its description text.
    IlliquidsPositionStatus(
      '\uF3F5',
      if (check?.photo != null) green else gray,
      stringResource(if (check?.photo != null) R.string.illiquids_photo_attached else R.string.illiquids_photo_or_quarantine)
    )
    // The pending tile is only added to the column when pending is true.
    if (pending) {
      IlliquidsPositionStatus('\uF8C6', orange, stringResource(R.string.illiquids_pending_check))
    }
  }
}

/**
 * A 30dp tile filled with the color at 12% alpha and bordered at 30%. The label is never drawn; it
 * only becomes the tile's accessibility description.
 */
@Composable
private fun IlliquidsPositionStatus(symbol: Char, color: Color, label: String, quantity: Long? = null) {
  Box(
    modifier = Modifier
      .size(30.dp)
      .background(color.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
      .border(0.5.dp, color.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
      .semantics { contentDescription = label },
    contentAlignment = Alignment.Center
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
      ReportGlyph(symbol, color, 17)
      // The optional quantity is drawn in small bold text under the glyph.
      quantity?.let {
        Text(
          it.toString(),
          color = color,
          fontSize = 9.sp,
          lineHeight = 10.sp,
          fontWeight = FontWeight.Bold,
          fontFamily = storefrontFont
        )
      }
    }
  }
}
