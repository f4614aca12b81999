/*
 * Draws a full-width top bar on the theme's surface: a leading icon button, a one-line title, and
 * an optional trailing icon button. The surface color reaches under the status bar, while its
 * content is padded below the top safe-drawing inset. The secondary button appears whenever an
 * icon is given, and it is clickable only if an action is given too.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A screen's top bar: the primary action's icon (back), the title, and a secondary icon that is
 * disabled when it has no action.
 */
@Composable
internal fun TopHeader(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onPrimaryAction: () -> Unit,
    secondaryIcon: ImageVector? = null,
    onSecondaryAction: (() -> Unit)? = null,
) {
    // The inset padding is on the inner row, not on the Surface, so the surface background fills
    // the area behind the status bar.
    Surface(modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
        Row(
            Modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)).padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The primary button always calls onPrimaryAction; the icon has no content
            // description.
            IconButton(onClick = onPrimaryAction) { Icon(icon, contentDescription = null) }
            // weight(1f) gives the title all the space between the buttons, and ellipsizing keeps
            // a long title to one line.
            Text(
                title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With no secondary icon nothing is drawn, and the title extends to the end.
            if (secondaryIcon != null) {
                // Without an action, the button still shows its icon but is disabled; the safe
                // call makes the click a no-op either way.
                IconButton(onClick = { onSecondaryAction?.invoke() }, enabled = onSecondaryAction != null) {
                    Icon(secondaryIcon, contentDescription = null)
                }
            }
        }
    }
}
