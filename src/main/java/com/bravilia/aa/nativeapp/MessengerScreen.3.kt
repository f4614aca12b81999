package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MessengerTabBar(
  active: MessengerTab,
  dark: Boolean,
  scaleIcons: Boolean,
  choose: (MessengerTab) -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(if (dark) Color(0xFF1C1C1E) else Color.White),
  ) {
    val border = if (dark) Color(0xFF2C2C2E) else Color(0xFFD1D1D6)
    val inactive = if (dark) Color(0xFF8E8E93) else Color(0xFF636366)
    // A half-dp hairline separates the bar from the content above it.
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(border))
    Row(
      Modifier
        .fillMaxWidth()
        .padding(top = 6.dp, bottom = 2.dp),
    ) {
      // One equal-weight cell per MessengerTab entry, in declaration order, so adding an entry
      // adds a tab and narrows the others.
      MessengerTab.entries.forEach { item ->
        val isActive = item == active
        val color = if (isActive) Color(0xFF3B82F6) else inactive
        Column(
          modifier = Modifier
            .weight(1f)
            .semantics { selected = isActive }
            .clickable(role = Role.Tab) { choose(item) },
          verticalArrangement = Arrangement.spacedBy(2.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // Only the active tab shows activeIcon, and the same color tints both glyph and label so
          // they always match.
          ReportGlyph(
            symbol = if (isActive) item.activeIcon else item.icon,
            color = color,
            size = 26,
            scaleWithText = scaleIcons,
          )
          Text(
            stringResource(item.label),
            color = color,
            fontSize = 11.sp,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium,
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
            lineHeight = 13.sp,
          )
        }
      }
    }
  }
}
