/*
 * Draws one row of a lazy list of call members by index: the member's avatar, name and a small
 * spinning indicator on a rounded background tinted with peoplePending at 10% alpha. The class
 * implements the Compose item-content function type, so an instance can be passed as a lazy list's
 * item content with its list, home, model and text colour fixed at construction.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CallPeopleItemBody(
  private val items: List<ChatCallMember>,
  private val home: SessionScreen.Home?,
  private val model: SessionViewModel,
  private val foreground: androidx.compose.ui.graphics.Color,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable override fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    // Throws IndexOutOfBoundsException when i is outside items, so the lazy list's item count must
    // match items.size.
    val member = items[i]
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .background(peoplePending.copy(alpha = .10f), RoundedCornerShape(14.dp))
          .padding(horizontal = 14.dp, vertical = 12.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      PeopleAvatar(member, home, model)
      // Weight 1f gives the name all the width left by avatar and spinner, and longer names stop
      // at two lines with an ellipsis.
      Text(
        member.name,
        modifier = Modifier.weight(1f),
        color = foreground,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      CircularProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = peoplePending,
        strokeWidth = 2.dp,
      )
    }
  }
}
