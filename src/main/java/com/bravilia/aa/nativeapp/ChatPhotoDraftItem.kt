/*
 * Draws one pending photo as a 48dp thumbnail with an 18dp red circular remove button at its
 * top-right corner. The thumbnail gets its file through the view model's local chat photo lookup,
 * and tapping the button hands the same id to the model's removeDraft.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatPhotoDraftItem(
    items: List<String>,
    index: Int,
    session: Session,
    model: SessionViewModel,
    screen: SessionScreen.Messenger,
    scaleIcons: Boolean
) {
    // index must lie within items; the string at that position is the draft id used both for
    // loading and for removal.
    val id = items[index]
    Box(
        modifier = Modifier
            .size(48.dp)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        ChatPhotoTile(
            session = session,
            id = id,
            index = index,
            modifier = Modifier.size(48.dp),
            previewEdge = 96,
            borderWidth = 8.dp,
            load = { model.localChatPhoto(session, id) }
        )
        // The label counts from one, so index 0 is announced as photo 1.
        val removeLabel = stringResource(R.string.messenger_remove_photo, index + 1)
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 2.dp, y = (-2).dp)
                .size(18.dp)
                .clip(CircleShape)
                .background(Color(0xFFEF4444))
                .semantics { contentDescription = removeLabel }
                .clickable(
                    enabled = !screen.savingDraft && !screen.preparingPhotos,
                    role = Role.Button,
                    onClick = { model.removeDraft(id) }
                ),
            contentAlignment = Alignment.Center
        ) {
            ReportGlyph(
                symbol = 0xF404.toChar(),
                color = Color.White,
                size = 10,
                scaleWithText = scaleIcons
            )
        }
    }
}
