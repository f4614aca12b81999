/*
 * Draws the full-screen dialog for forwarding a note, built from a NoteForward state and a
 * SessionViewModel. Rows offer saving to oneself, frequent recipients, collapsible store groups
 * and recipients with no store, with a send button at the bottom. The dialog never changes
 * NoteForward itself: every toggle, selection, send and dismiss is a call on the model, and the
 * list redraws from the state that comes back. The only local state is which store groups are
 * open. Small helpers build the rows, and NoteThreadAction is a standalone icon button drawn in
 * the same style.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Indigo marks recipient selection and store headings. Green marks the self-save option and an
 * enabled send button.
 */
internal val forwardIndigo = Color(0xFF6366F1)
internal val forwardIndigoLight = Color(0xFF818CF8)
private val forwardGreen = Color(0xFF22C55E)
private val forwardGreenEnd = Color(0xFF16A34A)

/**
 * Draws a 36dp icon-only button on a faint wash of its own color: alpha 0.15 on dark palettes and
 * 0.08 on light ones, so the tint stays visible on both.
 */
@Composable
internal fun NoteThreadAction(
    @StringRes label: Int,
    icon: Char,
    color: Color,
    palette: TaskPalette,
    enabled: Boolean,
    action: () -> Unit,
) {
    // The label is resolved here, outside the semantics block, because stringResource is
    // composable and can't be called inside that lambda. It becomes the content description, which
    // is the button's only accessible name since it shows no text.
    val description = stringResource(label)
    Box(
        Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = if (palette.dark) 0.15f else 0.08f))
            .semantics { contentDescription = description }
            .clickable(enabled = enabled, role = Role.Button, onClick = action),
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph(icon, color, 16)
    }
}

/**
 * Selection, self-save, loading, sending and error all come from forward. While loading or
 * sending, interaction is limited: the list shows a spinner, rows are disabled, and the send
 * button can't be clicked.
 */
@Composable
internal fun NoteForwardDialog(
    forward: NoteForward,
    palette: TaskPalette,
    model: SessionViewModel,
) {
    // Store groups the user has opened in the list
    var expandedStores by remember(forward.id) { mutableStateOf<Set<String>>(emptySet()) }
    // Groups recipients by their store key, so the null key collects recipients with no store,
    // which become the office section. Remembering on the recipients list means the grouping is
    // redone only when that list changes.
    val byStore = remember(forward.recipients) {
        forward.recipients.groupBy { it.store }
    }
    // Only directory stores with at least one recipient are listed, so no group opens empty. The
    // directory's order is kept. A null directory gives no stores, frequent rows or section
    // headings, but recipients with no store still show.
    val stores = forward.directory?.stores.orEmpty().filter { byStore.containsKey(it.code) }
    val general = byStore[null].orEmpty()
    val frequent = forward.directory?.frequent.orEmpty()
    // Sending needs a finished load, no send in progress, and at least one target: self-save or
    // one or more recipients. For example, with loading false, sending false, selfSave false and
    // two ids selected, canSend is true.
    val canSend = !forward.loading && !forward.sending && (forward.selfSave || forward.selected.isNotEmpty())

    // usePlatformDefaultWidth = false and decorFitsSystemWindows = false let the dialog cover the
    // whole screen. safeDrawingPadding below then keeps the content clear of system bars and
    // cutouts.
    Dialog(
        onDismissRequest = model::closeNoteForward,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(palette.page)
                .safeDrawingPadding(),
        ) {
            // Apart from the title, glyph and close action, the header gets an extra action. That
            // slot shows a count badge, but only while recipients are selected.
            NoSalesReportHeader(
                stringResource(R.string.notes_forward_title),
                '\uf741',
                null,
                model::closeNoteForward,
                null,
                extraAction = {
                    if (forward.selected.isNotEmpty()) {
                        Text(
                            text = forward.selected.size.toString(),
                            modifier = Modifier
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(forwardIndigo, forwardIndigoLight),
                                    ),
                                    RoundedCornerShape(10.dp),
                                )
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                },
            )

            // error is a string resource id, resolved here and shown above the list in red.
            forward.error?.let { error ->
                Text(
                    text = stringResource(error),
                    modifier = Modifier.padding(8.dp),
                    color = Color(0xFFEF4444),
                    fontSize = 13.sp,
                )
            }

            // While loading, a centered spinner takes the same weighted space as the list, so the
            // action bar stays pinned to the bottom.
            if (forward.loading) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = forwardIndigo)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The self-save row always comes first in the list. It has a green border and
                    // a checkmark when selfSave is on.
                    item {
                        val isSelected = forward.selfSave
                        // The row can be toggled only while nothing is sending and no recipient is
                        // selected. Once any recipient is picked, self-save is locked at whatever
                        // value it had.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(palette.card)
                                .border(
                                    2.dp,
                                    if (isSelected) forwardGreen else Color.Transparent,
                                    RoundedCornerShape(16.dp),
                                )
                                .semantics { this.selected = isSelected }
                                .clickable(
                                    enabled = !forward.sending &&
                                        forward.selected.isEmpty(),
                                    role = Role.Checkbox,
                                    onClick = model::toggleNoteForwardSelf,
                                )
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ForwardIcon('\uf3ea', forwardGreen, forwardGreenEnd, 46, 22)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    text = stringResource(R.string.notes_forward_self),
                                    color = palette.ink,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // The subtitle changes with the selection: the personal wording
                                // when no recipient is chosen, the assigned wording once one or
                                // more are.
                                Text(
                                    text = stringResource(
                                        if (forward.selected.isEmpty()) {
                                            R.string.notes_forward_personal
                                        } else {
                                            R.string.notes_forward_assigned
                                        },
                                    ),
                                    color = palette.muted,
                                    fontSize = 12.sp,
                                )
                            }
                            ForwardCheck(isSelected, forwardGreen, palette)
                        }
                        Spacer(Modifier.height(14.dp))
                    }
                    // The frequent section and its spacer appear only when the directory lists
                    // frequent recipients.
                    if (frequent.isNotEmpty()) {
                        item { ForwardSection(R.string.notes_forward_frequent, '\uf822', Color(0xFFF59E0B), palette) }
                        // Keys get a "recent:" prefix because a frequent recipient can also appear
                        // as a plain row further down. LazyColumn keys must be unique, so id 7
                        // becomes "recent:7" here and stays "7" in the office section.
                        items(
                            frequent,
                            key = { "recent:${it.id}" },
                        ) { recipient ->
                            ForwardRecipient(
                                recipient = recipient,
                                selected = recipient.id in forward.selected,
                                frequent = true,
                                enabled = !forward.sending,
                                palette = palette,
                                click = { model.selectNoteForwardRecipient(recipient.id) },
                            )
                        }
                        // The spacer is its own item so it is placed after the last frequent row.
                        item { Spacer(Modifier.height(14.dp)) }
                    }
                    // The stores heading is added only when some store has members. The store
                    // items follow, keyed by store code.
                    if (stores.isNotEmpty()) {
                        item { ForwardSection(R.string.notes_forward_stores, '\uf8b5', forwardIndigo, palette) }
                    }
                    // Each store is a single lazy item holding its header and, when open, all of
                    // its members. An open group is therefore composed and scrolled as one block.
                    items(stores, key = { it.code }) { store ->
                        val members = byStore[store.code].orEmpty()
                        // Being open is read from the local set, keyed by store code. The set is
                        // remembered on forward.id, so every group starts closed when a different
                        // forward is shown.
                        val expanded = store.code in expandedStores
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(palette.card)
                                    .clickable(role = Role.Button) {
                                        // Tapping the header adds or removes the code, which
                                        // builds a new set. Assigning a new set is what triggers
                                        // recomposition.
                                        expandedStores = if (expanded) {
                                            expandedStores - store.code
                                        } else {
                                            expandedStores + store.code
                                        }
                                    }
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                ForwardIcon('\uf41b', forwardIndigo, forwardIndigoLight, 40, 18)
                                Text(
                                    store.title,
                                    Modifier.weight(1f),
                                    color = palette.ink,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    members.size.toString(),
                                    color = palette.muted,
                                    fontSize = 13.sp,
                                )
                            }
                            // Member rows are not frequent rows, so they use indigo and leave out
                            // the store name, since the group header already shows it.
                            if (expanded) {
                                members.forEach { recipient ->
                                    ForwardRecipient(
                                        recipient = recipient,
                                        selected = recipient.id in forward.selected,
                                        frequent = false,
                                        enabled = !forward.sending,
                                        palette = palette,
                                        click = { model.selectNoteForwardRecipient(recipient.id) },
                                    )
                                }
                            }
                        }
                    }
                    // Recipients whose store is null are listed under the office heading, keyed by
                    // their plain id.
                    if (general.isNotEmpty()) {
                        item { ForwardSection(R.string.notes_forward_office, '\uf47e', Color(0xFFF97316), palette) }
                        items(general, key = { it.id }) { recipient ->
                            ForwardRecipient(
                                recipient = recipient,
                                selected = recipient.id in forward.selected,
                                frequent = false,
                                enabled = !forward.sending,
                                palette = palette,
                                click = { model.selectNoteForwardRecipient(recipient.id) },
                            )
                        }
                    }
                }
            }

            val actionShape = RoundedCornerShape(14.dp)
            // White is used while sending as well as when sending is possible, so the label stays
            // readable on the green gradient during a send.
            val actionColor = if (canSend || forward.sending) Color.White else palette.notesTertiary
            // The label is chosen in priority order. A selection wins, with its count as the
            // format argument, for example 3 selected gives the send string with 3. Next comes
            // self-save. Otherwise the label prompts to pick recipients.
            val actionLabel = when {
                forward.selected.isNotEmpty() -> stringResource(
                    R.string.notes_forward_send,
                    forward.selected.size,
                )
                forward.selfSave -> stringResource(R.string.notes_forward_self_send)
                else -> stringResource(R.string.notes_forward_recipients)
            }
            // The bar's shadow is offset 4dp upward, so it falls on the list above rather than
            // below the screen edge. It is darker on dark palettes.
            Row(
                Modifier
                    .fillMaxWidth()
                    .dropShadow(
                        RoundedCornerShape(0.dp),
                        Shadow(
                            16.dp,
                            Color.Black.copy(alpha = if (palette.dark) 0.4f else 0.08f),
                            offset = DpOffset(0.dp, (-4).dp),
                        ),
                    )
                    .background(palette.card)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                // During a send the button keeps the green gradient but its click is off, since
                // canSend is false whenever sending is true. It looks active but can't be tapped
                // twice.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(actionShape)
                        .then(
                            if (canSend || forward.sending) {
                                Modifier.background(
                                    Brush.horizontalGradient(listOf(forwardGreen, forwardGreenEnd)),
                                )
                            } else {
                                Modifier.background(
                                    Color(if (palette.dark) 0xFF2C2C2E else 0xFFE5E5EA),
                                )
                            },
                        )
                        .clickable(enabled = canSend, role = Role.Button, onClick = model::sendNoteForward),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While sending, a small spinner takes the place of the send glyph. It is
                    // tinted like the label.
                    if (forward.sending) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            color = actionColor,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        ReportGlyph('\uf734', actionColor, 18)
                    }
                    Text(
                        text = actionLabel,
                        color = actionColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.2).sp,
                    )
                }
            }
        }
    }
}

/**
 * Draws a section heading. Start and end colors are the same, so the icon box gets a flat fill in
 * the section color.
 */
@Composable
private fun ForwardSection(
    @StringRes label: Int,
    glyph: Char,
    color: Color,
    palette: TaskPalette,
) {
    Row(
        Modifier.padding(top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ForwardIcon(glyph, color, color, 30, 14)
        Text(
            text = stringResource(label),
            color = palette.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Draws one checkbox-style recipient row. The row has an indigo border when selected. Frequent
 * rows get an amber avatar and show the store name.
 */
@Composable
internal fun ForwardRecipient(
    recipient: NoteRecipient,
    selected: Boolean,
    frequent: Boolean,
    enabled: Boolean,
    palette: TaskPalette,
    click: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // Accent and avatar form the avatar gradient. It is used for frequent rows and for selected
    // rows; other rows get a flat grey.
    val accent = if (frequent) Color(0xFFFBBF24) else forwardIndigo
    val avatar = if (frequent) Color(0xFFF59E0B) else forwardIndigoLight
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(palette.card)
            .border(
                1.5.dp,
                if (selected) forwardIndigo else Color.Transparent,
                shape,
            )
            .semantics { this.selected = selected }
            .clickable(enabled = enabled, role = Role.Checkbox, onClick = click)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Initials come from at most the first two words of the trimmed name, one letter each, in
        // upper case. For example, "  ana maria lopez " gives AM. A blank name splits to one empty
        // word, mapNotNull drops it, and the avatar shows no letters.
        val initials = recipient.name
            .trim()
            .split(Regex("\\s+"))
            .take(2)
            .mapNotNull { it.firstOrNull() }
            .joinToString("")
            .uppercase()
        Box(
            Modifier
                .size(40.dp)
                .background(
                    if (frequent || selected) {
                        Brush.horizontalGradient(listOf(accent, avatar))
                    } else {
                        // The same grey is listed twice because a horizontal gradient needs at
                        // least two colors. This gives a flat fill through the same Brush
                        // parameter.
                        Brush.horizontalGradient(List(2) {
                            Color(if (palette.dark) 0xFF2C2C2E else 0xFFE5E5EA)
                        })
                    },
                    RoundedCornerShape(12.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                initials,
                color = if (frequent || selected) Color.White else palette.muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                recipient.name,
                color = palette.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The store name is shown only on frequent rows, since those are not grouped under a
            // store header. A null store name adds no line.
            if (frequent) {
                recipient.storeName?.let {
                    Text(
                        it,
                        color = palette.muted,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        ForwardCheck(selected, forwardIndigo, palette)
    }
}

/**
 * Draws a square icon tile with a left-to-right gradient and a white glyph. size sets the tile in
 * dp and icon sets the glyph size.
 */
@Composable
internal fun ForwardIcon(
    glyph: Char,
    start: Color,
    end: Color,
    size: Int,
    icon: Int,
) {
    Box(
        Modifier
            .size(size.dp)
            .background(
                Brush.horizontalGradient(listOf(start, end)),
                RoundedCornerShape(12.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        ReportGlyph(glyph, Color.White, icon)
    }
}

/**
 * Draws a 24dp indicator: a tinted check glyph when selected, otherwise an empty circle in the
 * palette's thread border color, so both states take the same space.
 */
@Composable
private fun ForwardCheck(
    selected: Boolean,
    tint: Color,
    palette: TaskPalette,
) {
    if (selected) {
        ReportGlyph(
            '\uf3ff',
            tint,
            24,
        )
    } else {
        Box(
            Modifier
                .size(24.dp)
                .border(1.5.dp, palette.threadBorder, CircleShape),
        )
    }
}
