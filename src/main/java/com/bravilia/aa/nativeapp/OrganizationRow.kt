/*
 * Draws one selectable organization in the platform list, with a title above a line of details.
 * Tapping calls onClick unless the row is disabled or already opening, and while it opens a small
 * spinner shows at the end.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One organization in the platform list: title, code and database, and whether it is archived. */
@Composable
internal fun OrganizationRow(organization: PlatformOrganization, opening: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The row cannot be tapped while opening, so a second tap cannot start the same open again.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled && !opening, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        Arrangement.spacedBy(12.dp),
        Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take the free width and keeps the spinner at the right edge.
        Column(Modifier.weight(1f)) {
            Text(organization.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Null parts are dropped before joining. Code "A1" with no database on an inactive
            // organization gives "A1 · архив".
            Text(
                listOfNotNull(organization.code, organization.databaseName, if (organization.active) null else "архив").joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A 20dp spinner with a 2dp stroke keeps the row's height when opening.
        if (opening) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}
