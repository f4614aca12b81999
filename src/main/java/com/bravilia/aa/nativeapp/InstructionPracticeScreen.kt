/*
 * Runs a practice round of no-sales checks for one tutorial store, kept in an InstructionPractice
 * that lives as long as this screen stays composed for that store. The screen lists the practice's
 * positions under a filter row, and tapping a row puts its id in checking, which opens the editor
 * dialog over the list. The editor saves or resets through the practice and then calls changed,
 * which bumps revision so that the list reads the records again. Photos come from the system
 * content picker and go to attachFile, and loadInstructionPhoto turns a picked image into JPEG
 * bytes.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * The instruction's practice: the code's practice no-sales checks of one tutorial store, kept in
 * an InstructionPractice of this screen; a check is filled in, saved, reset, with a photo.
 */
@Composable
internal fun InstructionPracticeScreen(screen: SessionScreen.InstructionPractice, insets: PaddingValues, model: SessionViewModel) {
    // Every remember below is keyed on the store, so opening another store starts with a new
    // practice, the All filter, revision 0 and no editor.
    val store = screen.store
    // The practice is built from the signed-in profile's full name, and remember keeps this one
    // instance across recompositions.
    val practice = remember(store) { InstructionPractice(screen.lesson.home.session.profile.fullName) }
    var filter by remember(store) { mutableStateOf(NoSalesFilter.All) }
    // Bumped by every save or reset, so the list reads the practice's records again.
    var revision by remember(store) { mutableIntStateOf(0) }
    // Holds the id of the row whose editor is open, or null when no editor is open. It is a plain
    // MutableState so that lambdas further down can both read and clear it.
    val checking = remember(store) { mutableStateOf<String?>(null) }
    // Back closes an open editor first; only a second Back leaves the practice.
    BackHandler { if (checking.value != null) checking.value = null else model.closeInstructionPractice() }
    // The list is recomputed only when the store, revision or filter changes. A change to the
    // practice that does not bump revision leaves the list showing old values.
    val positions = remember(store, revision, filter) { practice.positions(store.code, filter) }
    Column(Modifier.fillMaxSize().padding(insets)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = model::closeInstructionPractice) { Text(stringResource(R.string.back)) }
            Text(store.title, Modifier.padding(top = 12.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            NoSalesFilter.entries.forEach { entry ->
                val pick = { filter = entry }
                // The selected filter shows as a filled button. An unselected All uses the shared
                // label lambda, and every other unselected entry shows its own label.
                if (entry == filter) {
                    Button(onClick = pick) { Text(stringResource(entry.label)) }
                } else if (entry == NoSalesFilter.All) {
                    OutlinedButton(onClick = pick, content = noSalesFilterAllLabelLambda)
                } else {
                    OutlinedButton(onClick = pick) { Text(stringResource(entry.label)) }
                }
            }
        }
        // weight(1f) lets the list take the height left below the header and filter rows.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by row id, so a row keeps its identity across filter changes.
            // LazyColumn needs these ids to be unique within the list.
            items(positions, key = { it.row.id }) { position -> PracticePositionRow(position) { checking.value = position.row.id } }
        }
    }
    // The editor shows only while the id still resolves to a position. If position returns null,
    // nothing opens, but checking stays set until Back clears it.
    checking.value?.let { id ->
        practice.position(store.code, id)?.let { position ->
            InstructionPracticeEditor(practice, store, position, close = { checking.value = null }, changed = { revision++ })
        }
    }
}

/**
 * A card showing the product name, the stock quantity with its unit and barcode, and who checked
 * it and when. Tapping the card calls open.
 */
@Composable
private fun PracticePositionRow(position: InstructionPracticePosition, open: () -> Unit) {
    val row = position.row
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .clickable(onClick = open)
            .padding(12.dp),
    ) {
        Text(row.productName.orEmpty(), fontWeight = FontWeight.SemiBold)
        // With a null barcode the line still ends in the separator, for example "3 kg · ".
        Text("${position.stock.quantity} ${position.product.unit} · ${row.barcode.orEmpty()}", fontSize = 12.sp)
        // A null checkedAt counts as unchecked even when userName is set. A null userName with
        // checkedAt "10:15" shows just "10:15".
        val checked = row.checkedAt?.let { at -> listOfNotNull(row.userName, at).joinToString(" · ") }
        Text(
            checked?.let { stringResource(R.string.instruction_practice_checked, it) } ?: stringResource(R.string.instruction_practice_unchecked),
            fontSize = 12.sp,
        )
    }
}

/** The check's editor: showcase, price tag, availability, request quantity and a photo. */
@Composable
private fun InstructionPracticeEditor(
    practice: InstructionPractice,
    store: InstructionStore,
    position: InstructionPracticePosition,
    close: () -> Unit,
    changed: () -> Unit,
) {
    // All editor state is keyed on row.id, so opening another row starts again from that row's
    // saved values.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val row = position.row
    var showcase by remember(row.id) { mutableStateOf(row.showcase) }
    var priceTag by remember(row.id) { mutableStateOf(row.priceTag) }
    // Availability and quantity are kept as free text; save decides whether they are valid.
    var availability by remember(row.id) { mutableStateOf(row.availability?.toString().orEmpty()) }
    var quantity by remember(row.id) { mutableStateOf(row.requestQuantity?.toString().orEmpty()) }
    val message = remember(row.id) { mutableStateOf<String?>(null) }
    // A newly attached photo, and whether the saved one is to be removed.
    val photo = remember(row.id) { mutableStateOf<ByteArray?>(null) }
    // Set by the delete button and passed to save as removePhoto.
    val deleted = remember(row.id) { mutableStateOf(false) }
    // Stays true while a pick is in progress, which disables the select button. A cancelled pick
    // clears it here; otherwise attachFile receives this state along with message, photo and
    // deleted.
    val attaching = remember(row.id) { mutableStateOf(false) }
    var resetting by remember(row.id) { mutableStateOf(false) }
    // A null uri means the picker was cancelled.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) attaching.value = false else scope.launch { attachFile(context, uri, message, photo, deleted, attaching) }
    }
    // True for newly attached bytes, or for a saved photo that has not been marked deleted. For
    // example, deleted true with photo null gives false even while the practice still holds a
    // photo.
    val hasPhoto = photo.value != null || (!deleted.value && practice.photo(store.code, row.id) != null)
    // These strings are read during composition because stringResource cannot be called inside the
    // onClick lambdas that show them.
    val invalid = stringResource(R.string.instruction_practice_invalid)
    val badPhoto = stringResource(R.string.instruction_practice_invalid_photo)
    AlertDialog(
        onDismissRequest = close,
        title = { Text(row.productName.orEmpty()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.verification_showcase))
                // Showcase takes values 0 to 3, and the price tag takes 0 or 1.
                PracticeChoice(0..3, showcase) { showcase = it }
                Text(stringResource(R.string.verification_price_tag))
                PracticeChoice(0..1, priceTag) { priceTag = it }
                // The availability field appears only for showcase 0 or 3. When it is hidden its
                // text is kept and still goes into the NoSalesChoice.
                if (showcase == 0 || showcase == 3) {
                    OutlinedTextField(availability, { availability = it }, label = { Text(stringResource(R.string.verification_availability)) })
                }
                OutlinedTextField(quantity, { quantity = it }, label = { Text(stringResource(R.string.instruction_practice_request)) })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // attaching is set before the picker launches, so a second tap cannot open
                    // another picker.
                    OutlinedButton(enabled = !attaching.value, onClick = { attaching.value = true; pick.launch("image/*") }, content = selectPhotoLambda)
                    // Drops any newly attached photo and marks the saved one for removal, which
                    // happens at save.
                    if (hasPhoto) OutlinedButton(onClick = { photo.value = null; deleted.value = true }, content = deletePhotoLambda)
                }
                if (hasPhoto) Text(stringResource(R.string.instruction_practice_photo), fontSize = 12.sp)
                // Reset is offered only for rows that have already been checked.
                if (row.checkedAt != null) OutlinedButton(onClick = { resetting = true }, content = resetCheckLambda)
                message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val choice = NoSalesChoice(showcase, priceTag, availability, quantity)
                when (practice.save(store.code, row.id, choice, photo.value, removePhoto = deleted.value)) {
                    // Only Saved refreshes the list and closes the editor. An invalid photo gets
                    // its own message, while invalid values and missing rows share the generic
                    // one, and the dialog stays open.
                    InstructionPracticeSave.Saved -> { changed(); close() }
                    InstructionPracticeSave.InvalidPhoto -> message.value = badPhoto
                    InstructionPracticeSave.InvalidValues, InstructionPracticeSave.Missing -> message.value = invalid
                }
            }) { Text(stringResource(R.string.instruction_practice_save)) }
        },
        dismissButton = { TextButton(onClick = close, content = cancelLambda) },
    )
    // Confirming clears its own flag, resets the record, bumps revision and closes the editor in
    // that order; Cancel only hides this dialog.
    if (resetting) {
        AlertDialog(
            onDismissRequest = { resetting = false },
            title = resetCheckQuestionLambda,
            text = resetCheckWarningLambda,
            confirmButton = { TextButton(onClick = { resetting = false; practice.reset(store.code, row.id); changed(); close() }, content = resetLambda) },
            dismissButton = { TextButton(onClick = { resetting = false }, content = cancelLambda) },
        )
    }
}

/**
 * One button per value in the range, filled for the selected value. A null selection leaves every
 * button outlined.
 */
@Composable
private fun PracticeChoice(values: IntRange, selected: Int?, choose: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { value ->
            if (value == selected) Button(onClick = { choose(value) }) { Text("$value") }
            else OutlinedButton(onClick = { choose(value) }) { Text("$value") }
        }
    }
}

/**
 * The picked image as JPEG bytes, the only form the practice keeps; null when it can't be read
 * or decoded.
 */
internal fun loadInstructionPhoto(context: Context, uri: Uri): ByteArray? = try {
    // A null stream from the resolver, or an image that BitmapFactory cannot decode, gives null.
    // use closes the stream after decoding, and the bitmap is re-encoded as JPEG at quality 85.
    context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)?.let { bitmap ->
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }
} catch (_: IOException) {
    // Only read and permission failures are turned into null; any other exception reaches the
    // caller.
    null
} catch (_: SecurityException) {
    null
}
