/*
 * Shows a full-screen dark viewer for one culinary photo and, once the user picks an internal
 * send, a bottom sheet of send destinations. CulinaryPhotoDialog decodes the photo file off the
 * main thread and passes the bitmap and file to ReportPhotoContent. If decoding has not produced
 * them, it falls back to the photo's retained edit. Without both, it shows the title, a close
 * action, and either a spinner or an unavailable message. The internalSend callback puts a file
 * into send_file, which brings up InternalPhotoSendSheet; that sheet tracks busy and failed state
 * while CulinaryPhotoSendSheet and CulinaryPhotoSendAction only draw it.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val CulinaryPhotoBackground = Color.Black
/**
 * Title color used when the photo has no day.
 */
private val CulinaryPhotoTitle = Color.White.copy(alpha = 0.7f)

@Composable
fun CulinaryPhotoDialog(photo: CulinaryPhotoViewer, model: SessionViewModel) {
    val dark = artDarkTheme()
    // Keyed on model so the same function reference survives recomposition, keeping
    // onDismissRequest and the close actions stable until the model changes.
    val close = remember(model) { model::closeCulinaryPhoto }
    val display = "${photo.title} · ${photo.time}"
    // Green when photo.day equals culinaryDay(), orange for any other non-null day, dim white when
    // day is null; the two colors each have a dark and a light variant.
    val display_color =
        photo.day?.let { day ->
            if (day == culinaryDay()) {
                Color(if (dark) 0xFF89DEA9 else 0xFF196A43)
            } else {
                Color(if (dark) 0xFFFF9F0A else 0xFFFF9500)
            }
        } ?: CulinaryPhotoTitle
    val viewer_id = photo.id
    val file = photo.file
    // Restarts whenever viewer_id or file changes. Resetting to null first keeps the previous
    // photo's image from showing while the new one decodes. A null file leaves the value null.
    val decoded_image by
        produceState<CulinaryViewerImage?>(null, viewer_id, file) {
            value = null
            photo.file?.let {
                value = withContext(Dispatchers.IO) { decodeCulinaryViewerImage(it) }
            }
        }
    // Keyed on photo.id so a pending send is dropped when another photo is shown; a non-null value
    // opens the send sheet further down.
    val send_file = remember(photo.id) { mutableStateOf<File?>(null) }
    Dialog(
        onDismissRequest = close,
        properties =
            DialogProperties(
                dismissOnBackPress = true,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        // The safe cast yields a null window when the view's parent is not a DialogWindowProvider,
        // and the SideEffect then does nothing.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        // SideEffect runs after each successful recomposition, so the dim amount follows theme
        // changes.
        SideEffect { window?.setDimAmount(if (dark) 0.47843137f else 0.2f) }
        Box(
            Modifier
                .fillMaxSize()
                .background(CulinaryPhotoBackground.copy(alpha = 0.92f))
                .safeDrawingPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Bitmap and file each prefer the decoded image and fall back to the edit on their
            // own; the viewer is shown only when both end up non-null.
            val visible_image = decoded_image?.bitmap ?: photo.edit?.bitmap
            val visible_file = decoded_image?.file ?: photo.edit?.file
            if (visible_file != null && visible_image != null) {
                // The trailing lambda stores edits in the model under photo.id, so they come back
                // as photo.edit, which is also the fallback used above.
                ReportPhotoContent(
                    photo.store,
                    stringResource(R.string.culinary_photo_preview),
                    visible_file,
                    visible_image,
                    { prepareCulinaryPhotoShare(model, photo, it) },
                    { lookupCulinaryPhotoProduct(model, photo, it) },
                    { model.canSearchCulinaryDayPhoto(photo.id) },
                    close,
                    title = display,
                    titleColor = display_color,
                    internalSend = { send_file.value = it },
                    closeLabel = stringResource(R.string.culinary_close_photo),
                    viewerKey = photo.id,
                    horizontalInset = 0.dp,
                    retainedEdit = photo.edit,
                ) { model.retainCulinaryPhotoEdit(photo.id, it) }
            } else {
                // Fallback layout used while no displayable bitmap and file pair exists.
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    ReportPhotoTitle(display, display_color)
                    Box(
                        Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        PhotoToolbarAction('\uF404', stringResource(R.string.culinary_close_photo), true) { close() }
                    }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Loading has finished and there is nothing left to decode.
                        if (!photo.loading && (photo.file == null || decoded_image != null)) {
                            // For example, loading false with a null file shows this text. A file
                            // whose decode is still null keeps the spinner even after loading
                            // ends.
                            Text(stringResource(R.string.culinary_photo_unavailable), color = Color.White)
                        } else {
                            CircularProgressIndicator(color = Color.White)
                        }
                    }
                }
            }
        }
    }
    // Read outside the viewer's Dialog, so the sheet opens as its own dialog above the viewer.
    val pending_file = send_file.value
    if (pending_file != null) {
        // Both destination callbacks capture photo.id, and open also captures pending_file. Close
        // sets send_file to null, which removes the sheet on the next composition.
        InternalPhotoSendSheet(
            pending_file,
            dark,
            { destination -> model.canRouteCulinaryPhoto(photo.id, destination) },
            { send_file.value = null },
            { destination -> model.openCulinaryPhotoDestination(photo.id, pending_file, destination) },
        )
    }
}

/**
 * busy and failed are keyed on file, so a new file starts with both cleared.
 */
@Composable
internal fun InternalPhotoSendSheet(
    file: File,
    dark: Boolean,
    allowed: (PhotoDestination) -> Boolean,
    close: () -> Unit,
    open: suspend (PhotoDestination) -> Boolean,
) {
    val scope = rememberCoroutineScope()
    val busy = remember(file) { mutableStateOf(false) }
    val failed = remember(file) { mutableStateOf(false) }
    CulinaryPhotoSendSheet(dark, busy.value, failed.value, allowed, close) { destination ->
        if (busy.value) return@CulinaryPhotoSendSheet
        // The guard above drops taps made while a send is running, so only one open call is in
        // flight at a time.
        busy.value = true
        // Clearing the earlier failure brings the explanation text back while the new attempt
        // runs.
        failed.value = false
        // The scope belongs to this composition, so the launched send is cancelled if the sheet
        // leaves composition.
        scope.launch {
            // Busy is cleared on every outcome. On true the sheet closes; on false it stays up
            // with the prepare-failed text so another destination can be tried.
            sendPhotoToDestination(open, destination, close, failed, busy)
        }
    }
}

/**
 * Draws the sheet from the state it is given; routing and failure handling belong to the caller.
 */
@Composable
private fun CulinaryPhotoSendSheet(
    dark: Boolean,
    busy: Boolean,
    failed: Boolean,
    allowed: (PhotoDestination) -> Boolean,
    close: () -> Unit,
    route: (PhotoDestination) -> Unit,
) {
    val material = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
    val secondary_material = if (dark) Color(0xFFAEAEB2) else Color(0xFF6B6B70)
    val action = if (dark) Color(0xFF0A84FF) else Color(0xFF007AFF)
    // Also serves as the color of disabled destination rows.
    val divider = (if (dark) Color.White else Color.Black).copy(alpha = 0.15f)
    // Back press and outside taps do not close the sheet while a send is running.
    Dialog(
        onDismissRequest = { if (!busy) close() },
        properties =
            DialogProperties(
                dismissOnBackPress = true,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Column(Modifier.fillMaxWidth()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(material),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(R.string.photo_send_internal),
                            color = secondary_material,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(4.dp))
                        // Switches to the prepare-failed text after open returns false, until the
                        // next attempt clears failed.
                        Text(
                            stringResource(
                                if (failed) {
                                    R.string.photo_send_prepare_failed
                                } else {
                                    R.string.photo_send_explanation
                                },
                            ),
                            color = secondary_material,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Three destinations in a fixed order. Each row is preceded by a 0.5 dp
                    // separator drawn in secondary_material, not in divider.
                    listOf(
                        PhotoDestination.Notes to R.string.photo_send_notes,
                        PhotoDestination.Tasks to R.string.store_tasks,
                        PhotoDestination.Messenger to R.string.messenger,
                    ).forEach { (destination, name) ->
                        Box(Modifier.fillMaxWidth().height(0.5.dp).background(secondary_material))
                        // Disabled rows get the divider color and a null action. For example,
                        // while busy all three rows are disabled whatever allowed returns.
                        val enabled = !busy && allowed(destination)
                        CulinaryPhotoSendAction(
                            stringResource(name),
                            if (enabled) action else divider,
                            if (enabled) { { route(destination) } } else null,
                            false,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(material),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Cancel sits in its own rounded block, drawn prominent, and has no action
                    // while a send is running.
                    CulinaryPhotoSendAction(
                        stringResource(R.string.cancel),
                        action,
                        if (!busy) close else null,
                        true,
                    )
                }
            }
        }
    }
}

/**
 * One full-width row at least 56 dp tall. A null action means the row is drawn disabled.
 */
@Composable
private fun CulinaryPhotoSendAction(
    label: String,
    color: Color,
    action: (() -> Unit)? = null,
    prominent: Boolean = false,
) {
    // Clicks are enabled only when an action exists, so disabled rows ignore taps and are
    // announced as disabled buttons.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = action != null, role = Role.Button) { action?.invoke() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = color.copy(alpha = if (action == null) 0.55f else 1f),
            fontSize = 20.sp,
            fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}
