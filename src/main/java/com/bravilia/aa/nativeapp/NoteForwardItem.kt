/*
 * Shows one store group inside a lazy list of recipients for forwarding a note. Each group has a
 * header that opens or closes it, shows the staff count, a badge with the number selected and a
 * forward-all button, and, when open, one row per recipient. The class holds the data for every
 * group, and invoke draws the group at one list index. The expanded set is a caller-owned
 * MutableState, so a toggle writes a new set and the list recomposes. Clicks become action objects
 * built from the view model, and both kinds are disabled while forward.sending is true.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NoteForwardItem(
    private val items: List<StoreSnapshot>,
    private val groups: Map<String, List<NoteRecipient>>,
    private val palette: TaskPalette,
    private val expanded: MutableState<Set<String>>,
    private val forward: NoteForward,
    private val model: SessionViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val group = items[index]
        // getValue throws NoSuchElementException when the store code has no entry, so groups must
        // hold a list for every code in items.
        val storeRecipients = groups.getValue(group.code)
        val open = group.code in expanded.value
        // Counts only this store's recipients that appear in forward.selected, so picks from other
        // stores never raise it. For example, 5 recipients with 2 of them selected gives 2.
        val selectedCount = storeRecipients.count { it.id in forward.selected }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(palette.card),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Expands or collapses this store's recipient list
            val onToggle = remember(expanded, open, group) {
                {
                    // Assigns a new set instead of changing the old one, which is what makes the
                    // MutableState notify observers. Because open is a remember key, the lambda is
                    // rebuilt after each toggle and never acts on a stale open value. For example,
                    // {"A"} with closed group "B" becomes {"A", "B"}.
                    expanded.value = if (open) expanded.value - group.code else expanded.value + group.code
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = onToggle)
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ForwardIcon('\uf8b5', forwardIndigo, forwardIndigoLight, 40, 18)
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(group.title, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        text = stringResource(R.string.notes_forward_staff_count, storeRecipients.size),
                        color = palette.muted,
                        fontSize = 12.sp
                    )
                }
                // The badge appears only when at least one of this store's recipients is selected.
                if (selectedCount > 0) {
                    Text(
                        text = stringResource(R.string.notes_forward_selected, selectedCount),
                        modifier = Modifier
                            .background(forwardIndigo, RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Keyed on model and group, so the same action object is reused across
                // recompositions until either of them changes.
                val onForwardAll = remember(model, group) { NoteForwardSelectStoreAction(model, group) }
                // The forward-all label stays visible during sending, but its click is turned off.
                Text(
                    text = stringResource(R.string.notes_forward_all),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.threadSurface)
                        .clickable(enabled = !forward.sending, role = Role.Button, onClick = onForwardAll)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = forwardIndigo,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // The trailing glyph changes with the open state.
                ReportGlyph(if (open) '\uf5e5' else '\uf5d5', palette.notesTertiary, 14)
            }
            // Recipient rows are composed only while the group is expanded, so a collapsed store
            // creates none of them.
            if (open) {
                Column(
                    Modifier.padding(start = 10.dp, end = 10.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    storeRecipients.forEach { recipient ->
                        val selected = recipient.id in forward.selected
                        // While a send is in progress, rows keep showing their selection but are
                        // passed as inactive.
                        val active = !forward.sending
                        // One action per recipient is remembered, keyed on model and recipient,
                        // and it is rebuilt only when either changes.
                        val onRecipient = remember(model, recipient) { NoteForwardSelectRecipientAction(model, recipient) }
                        // This call always passes false as the third argument.
                        ForwardRecipient(
                            recipient,
                            selected,
                            false,
                            active,
                            palette,
                            onRecipient
                        )
                    }
                }
            }
        }
    }
}
