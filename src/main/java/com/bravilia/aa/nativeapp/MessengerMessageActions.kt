/*
 * Shows a modal bottom sheet of actions for one chat message, switching in place between a menu,
 * an edit form and a delete confirmation. The current page lives in state inside
 * MessengerMessageActions; menu rows either act at once (copy, reply) or move to another page.
 * MessageEditForm hands back trimmed text through its save callback. Both edit and delete report
 * through the single change callback, with a string for an edit and null for a removal, and close
 * is called before reply or change runs.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by the Reply row and the Save button of the edit form.
 */
private val replyGradient = listOf(Color(0xFF3B82F6), Color(0xFF1D4ED8))
/**
 * Shared by the Delete row, the round icon on the confirmation page and its confirm button.
 */
private val removeGradient = listOf(Color(0xFFEF4444), Color(0xFFDC2626))

/**
 * canChange gates the Edit and Delete entries and also enables the confirm button; change receives
 * new text for an edit or null for a deletion.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun MessengerMessageActions(
  message: ChatMessage,
  palette: TaskPalette,
  canChange: Boolean,
  close: () -> Unit,
  reply: () -> Unit,
  change: (String?) -> Unit,
) {
  // Keyed on message.id, so when the sheet is shown for a different message it starts again on
  // Menu instead of keeping an Edit or Remove page.
  val page = remember(message.id) { mutableStateOf(MessageActionPage.Menu) }
  val clipboard = LocalClipboardManager.current
  val fill = if (palette.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
  // Only messages whose type is exactly "text" can be copied or edited; other types still get
  // Reply and, with canChange, Delete.
  val isText = message.type == "text"
  // The sheet opens fully expanded and has no built-in drag handle; the small bar drawn first in
  // the column takes its place.
  ModalBottomSheet(
    onDismissRequest = close,
    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    containerColor = if (palette.dark) Color(0xFF1C1C1E) else Color.White,
    scrimColor = Color.Black.copy(alpha = 0.54f),
    dragHandle = null,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 12.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(
        modifier = Modifier.width(40.dp).height(4.dp)
          .background(if (palette.dark) Color(0xFF3A3A3C) else Color(0xFFD1D1D6), RoundedCornerShape(2.dp)),
      )
      when (page.value) {
        MessageActionPage.Menu -> Column(
          modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          // Copy is hidden for removed messages; a null text is copied as an empty string.
          if (isText && !message.removed) MessageActionRow(R.string.messenger_copy, '\uf634', listOf(Color(0xFF22C55E), Color(0xFF16A34A)), palette, fill) {
            clipboard.setText(AnnotatedString(message.text.orEmpty()))
            close()
          }
          // Reply is offered for every message, removed or not.
          MessageActionRow(R.string.messenger_reply, '\uf4c6', replyGradient, palette, fill) {
            close()
            reply()
          }
          // Changing the page keeps the sheet open and swaps its content, so no second sheet is
          // needed.
          if (canChange && isText) MessageActionRow(R.string.messenger_edit, '\uf37e', listOf(Color(0xFFF97316), Color(0xFFFB923C)), palette, fill) {
            page.value = MessageActionPage.Edit
          }
          if (canChange) MessageActionRow(R.string.storefront_manage_delete, '\uf4c4', removeGradient, palette, fill) {
            page.value = MessageActionPage.Remove
          }
          MessageActionButton(R.string.cancel, palette.muted, SolidColor(fill), Modifier.fillMaxWidth(), action = close)
        }
        // close always runs, but change only gets non-empty text; for example, a field holding
        // only spaces trims to "" and Save just closes, without editing or deleting.
        MessageActionPage.Edit -> MessageEditForm(message.text.orEmpty(), palette, fill, close) { text ->
          close()
          if (text.isNotEmpty()) change(text)
        }
        MessageActionPage.Remove -> {
          Box(modifier = Modifier.padding(top = 20.dp).size(48.dp).background(Brush.horizontalGradient(removeGradient), CircleShape), contentAlignment = Alignment.Center) {
            ReportGlyph('\uf4c5', Color.White, 22)
          }
          Text(stringResource(R.string.messenger_delete_title), modifier = Modifier.padding(top = 12.dp), color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
          Text(stringResource(R.string.messenger_delete_details), modifier = Modifier.padding(top = 6.dp), color = palette.muted, fontSize = 14.sp)
          Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 20.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
          ) {
            MessageActionButton(R.string.cancel, palette.muted, SolidColor(fill), Modifier.weight(1f), action = close)
            // Enabled by canChange, which the Delete row already requires, so this button is
            // enabled whenever the page can be reached; change(null) signals deletion.
            MessageActionButton(R.string.storefront_manage_delete, Color.White, Brush.horizontalGradient(removeGradient), Modifier.weight(1f), canChange) {
              close()
              change(null)
            }
          }
        }
      }
    }
  }
}

@Composable
private fun MessageActionRow(
  label: Int,
  icon: Char,
  colors: List<Color>,
  palette: TaskPalette,
  fill: Color,
  action: () -> Unit,
) {
  // clickable comes after background and before padding, so the whole filled row, padding
  // included, responds to taps.
  Row(
    modifier = Modifier.fillMaxWidth()
      .background(fill, RoundedCornerShape(12.dp))
      .clickable(role = Role.Button, onClick = action)
      .padding(horizontal = 16.dp, vertical = 14.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(modifier = Modifier.size(36.dp).background(Brush.horizontalGradient(colors), CircleShape), contentAlignment = Alignment.Center) {
      ReportGlyph(icon, Color.White, 18)
    }
    Text(stringResource(label), color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
  }
}

@Composable
private fun MessageEditForm(
  original: String,
  palette: TaskPalette,
  fill: Color,
  close: () -> Unit,
  save: (String) -> Unit,
) {
  // The caret starts at the end of the text; for "hello" the range is 5 to 5. Keying on original
  // resets the field if a different text is passed in.
  val textState = remember(original) { mutableStateOf(TextFieldValue(original, TextRange(original.length))) }
  val focus = remember { FocusRequester() }
  val keyboard = LocalSoftwareKeyboardController.current
  val editTitle = stringResource(R.string.messenger_edit)
  // The FocusRequester is remembered, so this effect runs once when the form appears: it focuses
  // the field, then asks for the keyboard, which is skipped if no controller is available.
  LaunchedEffect(focus) {
    focus.requestFocus()
    keyboard?.show()
  }
  Text(editTitle, modifier = Modifier.padding(16.dp), color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
  BasicTextField(
    value = textState.value,
    onValueChange = { textState.value = it },
    modifier = Modifier.fillMaxWidth()
      .padding(horizontal = 16.dp)
      .background(fill, RoundedCornerShape(12.dp))
      .focusRequester(focus)
      .semantics { contentDescription = editTitle }
      .padding(14.dp),
    textStyle = TextStyle(color = palette.ink, fontSize = 17.sp),
    maxLines = 4,
    minLines = 4,
    cursorBrush = SolidColor(palette.ink),
  )
  Row(
    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    MessageActionButton(R.string.cancel, palette.muted, SolidColor(fill), Modifier.weight(1f), action = close)
    MessageActionButton(R.string.storefront_manage_save, Color.White, Brush.horizontalGradient(replyGradient), Modifier.weight(1f)) {
      // Only surrounding whitespace is trimmed here; deciding what to do with empty text is left
      // to the caller.
      save(textState.value.text.trim())
    }
  }
}

@Composable
private fun MessageActionButton(
  label: Int,
  ink: Color,
  fill: Brush,
  modifier: Modifier,
  enabled: Boolean = true,
  action: () -> Unit,
) {
  // A disabled button ignores taps and shows its label at 45% alpha; the tap area covers the
  // filled box including its vertical padding.
  Box(
    modifier = modifier.background(fill, RoundedCornerShape(12.dp)).clickable(enabled = enabled, role = Role.Button, onClick = action).padding(vertical = 14.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(stringResource(label), color = if (enabled) ink else ink.copy(alpha = 0.45f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
  }
}
