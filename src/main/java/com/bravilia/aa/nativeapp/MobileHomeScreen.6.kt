package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HomeUserCount(label: String, count: Int?, valueColor: Color) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = valueColor.copy(alpha = 0.80f),
            fontSize = 11.sp,
            fontFamily = storefrontFont
        )
        Text(
            when {
                // A null count shows an em dash rather than 0, so an unknown count is not mistaken
                // for none.
                count == null -> "\u2014"
                // Counts above 99 are capped, e.g. 150 shows "99+", which keeps the value at most
                // three characters.
                count > 99 -> "99+"
                else -> "$count"
            },
            color = valueColor,
            fontSize = 13.sp,
            fontFamily = storefrontFont,
            fontWeight = FontWeight.Bold
        )
    }
}

// Blends the RGB channels of base towards target; the result is fully opaque.
private fun mixHomeColor(base: Color, target: Color, amount: Float): Color {
    // amount 0 gives base and 1 gives target; with 0.5, red 0.2 towards 0.8 becomes 0.5.
    return Color(
        red = base.red + (target.red - base.red) * amount,
        green = base.green + (target.green - base.green) * amount,
        blue = base.blue + (target.blue - base.blue) * amount
    )
}

/**
 * Both "sousChef" and "sous_chef" map to the same label; any unlisted role returns null.
 */
@StringRes
fun homeRole(role: String): Int? = when (role) {
    "root" -> R.string.home_root
    "admin" -> R.string.home_admin
    "chef" -> R.string.home_chef
    "director" -> R.string.home_director
    "sousChef", "sous_chef" -> R.string.home_sous_chef
    "accountant" -> R.string.home_accountant
    "seller" -> R.string.home_seller
    "warehouse" -> R.string.home_warehouse
    "manager" -> R.string.home_manager
    "systemAnalyst" -> R.string.home_analyst
    "categoryManager" -> R.string.home_category_manager
    else -> null
}
