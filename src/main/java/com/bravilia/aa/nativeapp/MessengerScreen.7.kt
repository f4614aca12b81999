package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MessengerSearchField(query: String, edit: (String) -> Unit, palette: TaskPalette) {
    val styleDescription = stringResource(R.string.messenger_search)
    val focusManager = LocalFocusManager.current
    val fieldBg = Color(if (palette.dark) 0xFF313136 else 0xFFE4E4E9)
    // Alpha 0x99 is 153/255, so the placeholder and icons draw at about 60% opacity.
    val placeholderColor = Color(if (palette.dark) 0x99EBEBF5 else 0x993C3C43)
    // Falls back to 0xFF007AFF when no accent's id matches the stored setting.
    val accentColor = LocalMobileSettings.current["appearance_accent"]
      .let { id -> mobileAccents.firstOrNull { it.id == id } }?.color ?: 0xFF007AFF
    // Despite the name, this holds a Dp: 20.sp scaled by the font scale, so 20.dp at scale 1.0 and
    // 30.dp at 1.5. Both icons use it as their size.
    val fontSizePx = with(LocalDensity.current) { 20.sp.toDp() }
    // True only while the font scale is below 1.5, where 20.sp stays under 30.dp.
    val compactIcon = fontSizePx < 30.dp
    var focused by remember { mutableStateOf(false) }
    // The search icon stays visible while unfocused, or always when the text size is small.
    val shouldAnimate = !focused || compactIcon
    val style = TextStyle(color = palette.ink, fontSize = 15.sp, fontFamily = storefrontFont)

    BasicTextField(
      value = query,
      onValueChange = edit,
      singleLine = true,
      textStyle = style,
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
      cursorBrush = SolidColor(Color(accentColor)),
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 36.dp)
        .background(fieldBg, RoundedCornerShape(9.dp))
        .onFocusChanged { focused = it.isFocused }
        .semantics { contentDescription = styleDescription },
      decorationBox = { inner ->
        Row(verticalAlignment = Alignment.CenterVertically) {
          if (shouldAnimate) {
            Icon(
              imageVector = Icons.Outlined.Search,
              contentDescription = null,
              tint = placeholderColor,
              modifier = Modifier.size(fontSizePx),
            )
          }
          Box(Modifier.weight(1f)) {
            // The placeholder is drawn before inner(), so the cursor renders on top of it.
            if (query.isEmpty()) {
              Text(
                styleDescription,
                style = style.copy(color = placeholderColor),
              )
            }
            inner()
          }
          // Clearing goes through edit(""), the same path as typing, and leaves focus unchanged.
          if (query.isNotEmpty()) {
            Icon(
              imageVector = Icons.Outlined.Close,
              contentDescription = null,
              tint = placeholderColor,
              modifier = Modifier.size(fontSizePx).clickable { edit("") },
            )
          }
        }
      },
    )
}
