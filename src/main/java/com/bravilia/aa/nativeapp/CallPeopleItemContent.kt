/*
 * Renders one call member row by index, turning the call view's remote id sets into the camera and
 * muted flags passed to CallPersonRow.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CallPeopleItemContent(
  private val items: List<ChatCallMember>,
  private val view: MessengerCallView,
  private val calls: MessengerCalls,
  private val dark: Boolean,
  private val foreground: androidx.compose.ui.graphics.Color,
  private val home: SessionScreen.Home?,
  private val model: SessionViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable override fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val member = items[i]
    // Only the host gets a kick action; remember keyed on calls and member keeps the same
    // CallPeopleKick until either of them changes.
    val kick = if (!view.host) null else remember(calls, member) { CallPeopleKick(calls, member) }
    CallPersonRow(
      member = member,
      label = member.name,
      camera = view.remoteCamera.contains(member.id) || view.remoteScreen.contains(member.id),
      muted = view.remoteMuted.contains(member.id),
      kick = kick,
      dark = dark,
      foreground = foreground,
      home = home,
      model = model,
    )
  }
}
