package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/**
 * One product of a storefront: name, article and barcode, faces and price, its status; the print
 * action sends its price tag when printing is offered, and [action] adds the screen's own buttons.
 */
@Composable
internal fun StorefrontItemCard(
    item: StorefrontItem,
    colors: StorefrontColors,
    printPrice: ((StorefrontItem) -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(item.name, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            listOf(item.article, item.barcode).filter { it.isNotBlank() }.joinToString(" · "),
            color = colors.secondary,
            fontSize = 13.sp,
            fontFamily = storefrontFont,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${stringResource(R.string.storefront_faces)}: ${item.faces}", color = colors.ink, fontSize = 14.sp, fontFamily = storefrontFont)
            Text("${BigDecimal.valueOf(item.price).stripTrailingZeros().toPlainString()} ₽", color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
            item.status?.takeIf { it.isNotBlank() }?.let { Text(it, color = colors.secondary, fontSize = 13.sp, fontFamily = storefrontFont) }
        }
        if (printPrice != null || action != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                printPrice?.let { print -> TextButton(onClick = { print(item) }) { Text(stringResource(R.string.storefront_price_tag_title)) } }
                action?.invoke()
            }
        }
    }
}
