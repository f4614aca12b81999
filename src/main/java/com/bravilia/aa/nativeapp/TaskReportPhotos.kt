/*
 * Renders the photo part of a store task report: an action row with a camera button and, when
 * allowed, a send or save button, two dialogs, a scrollable strip of thumbnails, a full-size
 * preview dialog and a shared image loader. TaskReportPhotoActions passes the capture callback
 * from ReportCameraCapture to both buttons, so the send button can open the camera instead of
 * submitting. A thumbnail tap hands its photo key to preview, and the caller can then show
 * TaskReportPhotoPreview. Both draw through TaskReportImage, which decodes the file on the IO
 * dispatcher and shows a dark box until a bitmap exists.
 */
package com.bravilia.aa.nativeapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the row and thumbnails from the report and flags passed in, and keeps only the two dialog
 * flags as its own state. attached is added to report.photos.size to get the attachment count used
 * for the button colour, the send choice and the dialog text; for example, 2 photos plus 1
 * attached gives 3.
 */
@Composable
internal fun TaskReportPhotoActions(
  report: StoreTaskReport,
  preparing: Boolean,
  sending: Boolean,
  dark: Boolean,
  attached: Int,
  editing: Boolean,
  canSend: Boolean,
  submit: () -> Unit,
  file: (String) -> File?,
  save: (File) -> Unit,
  onError: () -> Unit,
  preview: (String) -> Unit,
) {
  val text = if (dark) Color(0xfff2f2f7) else Color.Black
  val muted = Color(if (dark) 0xff2c2c2e else 0xffe5e5ea)
  val shape = RoundedCornerShape(12.dp)
  // rememberSaveable keeps an open dialog open across configuration changes such as rotation.
  var confirmSend by rememberSaveable { mutableStateOf(false) }
  var noPhotos by rememberSaveable { mutableStateOf(false) }
  val sendLabel = stringResource(if (editing) R.string.task_report_save else R.string.task_report_send)
  val attachmentsAfterSubmit = report.photos.size + attached

  ReportCameraCapture(save, onError) { available, capture ->
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
      // Enabled only while capture is available, nothing is being prepared or sent, and
      // report.photos is below taskReportPhotoLimit; at the limit the button stays visible but
      // ignores taps.
      Row(
        Modifier
          .weight(1f)
          .height(42.dp)
          .clip(shape)
          .background(muted)
          .clickable(
            enabled = available && !preparing && !sending && report.photos.size < taskReportPhotoLimit,
            role = Role.Button,
            onClick = capture,
          )
          .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The spinner takes the glyph's 18dp slot, so the row does not change size while a capture
        // is prepared.
        if (preparing) CircularProgressIndicator(Modifier.size(18.dp), color = text, strokeWidth = 2.dp)
        else ReportGlyph('\uf3f6', text, 18)
        // With no photos the label has no number; with 3 photos it uses the count form with 3.
        Text(
          if (report.photos.isEmpty()) stringResource(R.string.task_take_photo)
          else stringResource(R.string.task_take_photo_count, report.photos.size),
          color = text,
          fontSize = 14.sp,
          fontWeight = FontWeight.Medium,
          fontFamily = storefrontFont,
          letterSpacing = 0.sp,
          lineHeight = 17.sp,
          maxLines = 1,
        )
      }
      // Without canSend only the camera button is shown, and its weight of 1 lets it take the full
      // row width.
      if (canSend) {
      // Green only when something is marked and at least one attachment exists; otherwise amber,
      // since a tap will show the notice or open the camera rather than ask to submit.
      Row(
        Modifier
          .weight(1f)
          .height(42.dp)
          .clip(shape)
          .background(
            Brush.horizontalGradient(
              if (report.marked.isNotEmpty() && attachmentsAfterSubmit > 0) listOf(Color(0xff22c55e), Color(0xff16a34a))
              else listOf(Color(0xffd97706), Color(0xffb45309)),
            ),
          )
          .clickable(
            enabled = available && !preparing && !sending,
            role = Role.Button,
            onClick = {
              // Nothing marked: explain; nothing attached yet: open the camera; otherwise ask for confirmation.
              if (report.marked.isEmpty()) noPhotos = true
              else if (attachmentsAfterSubmit == 0) capture()
              else confirmSend = true
            },
          )
          .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // While sending, the spinner replaces both the glyph and the label, and the clickable
        // above is disabled.
        if (sending) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        else {
          ReportGlyph(if (editing) '\uf3ff' else '\uf734', Color.White, 18)
          Text(sendLabel, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = storefrontFont, letterSpacing = 0.sp, lineHeight = 17.sp, maxLines = 1)
        }
      }
      }
    }
  }

  // Confirm clears the flag before calling submit; dismissing or Cancel only clears it, so nothing
  // is sent.
  if (confirmSend) {
    AlertDialog(
      onDismissRequest = { confirmSend = false },
      confirmButton = {
        TextButton(onClick = {
          confirmSend = false
          submit()
        }) {
          Text(stringResource(if (editing) R.string.task_report_save_action else R.string.task_report_send_action))
        }
      },
      dismissButton = { TextButton(onClick = { confirmSend = false }, content = { Text(stringResource(R.string.cancel)) }) },
      title = { Text(stringResource(if (editing) R.string.task_report_confirm_save else R.string.task_report_confirm_send)) },
      text = { Text(stringResource(R.string.task_report_confirm_count, report.marked.size, attachmentsAfterSubmit)) },
    )
  }

  // Shown when the send button is tapped with nothing marked; OK or dismissing just closes it.
  if (noPhotos) {
    AlertDialog(
      onDismissRequest = { noPhotos = false },
      confirmButton = { TextButton(onClick = { noPhotos = false }, content = { Text(stringResource(R.string.ok)) }) },
      text = { Text(stringResource(R.string.task_report_photo_required)) },
    )
  }

  // The strip scrolls sideways, so any number of thumbnails fits in one row.
  if (report.photos.isNotEmpty()) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      report.photos.forEachIndexed { index, item ->
        val itemLabel = stringResource(R.string.task_photo_number, index + 1)
        // file may return null, in which case TaskReportImage keeps showing its placeholder box.
        val itemFile = file(item)
        // A sample of 8 decodes at one eighth of the width and height, for example 4000×3000 to
        // 500×375, which is enough for a 68dp thumbnail.
        TaskReportImage(
          itemFile,
          itemLabel,
          Modifier
            .size(68.dp)
            .clip(shape)
            .clickable(role = Role.Button) { preview(item) },
          ContentScale.Crop,
          8,
        )
      }
    }
  }
}

/**
 * Shows one photo in a black dialog; a tap outside calls back. remove does not close the dialog
 * here, so closing it after removal is up to the caller.
 */
@Composable
internal fun TaskReportPhotoPreview(file: File?, back: () -> Unit, remove: () -> Unit) {
  val label = stringResource(R.string.task_photo_preview)
  Dialog(onDismissRequest = back) {
    Column(
      Modifier.fillMaxWidth().background(Color.Black, RoundedCornerShape(14.dp)).padding(12.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(label, color = Color.White, fontFamily = storefrontFont)
      // The default sample of 1 decodes at full size, and heightIn caps tall images at 480dp.
      TaskReportImage(file, label, Modifier.fillMaxWidth().heightIn(max = 480.dp), ContentScale.Fit)
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        TextButton(onClick = back, content = { Text(stringResource(R.string.close)) })
        TextButton(onClick = remove, content = { Text(stringResource(R.string.task_photo_remove)) })
      }
    }
  }
}

/**
 * Loads and draws one image file. produceState restarts the load whenever file or sample changes
 * and starts each time from null.
 */
@Composable
internal fun TaskReportImage(
  file: File?,
  label: String,
  modifier: Modifier,
  scale: ContentScale,
  sample: Int = 1,
) {
  val bitmap = produceState<ImageBitmap?>(null, file, sample) {
    value = withContext(Dispatchers.IO) {
      file?.let {
        // decodeFile returns null for a file it cannot decode, so a missing or broken file leaves
        // the placeholder in place.
        BitmapFactory.decodeFile(it.path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
      }
    }
  }.value
  // The placeholder takes its size and shape from the caller's modifier, so it occupies the same
  // space the image will.
  if (bitmap == null) Box(modifier.background(Color(0xff2c2c2e)))
  else Image(bitmap, label, modifier, contentScale = scale)
}
