/*
 * Renders the storefront export button and the modal dialogs that report results or ask for
 * confirmation, all drawn through one shared card layout. StorefrontExportButton starts an export
 * and shows a spinner while one is sending. StorefrontExportDialog turns a string resource id into
 * a result dialog. StorefrontResultDialog picks colors, title and icon from the success and
 * warning state. StorefrontDeleteConfirmation builds a two-button prompt. Every dialog ends in
 * StorefrontDialog, which draws a gradient header, the message and the buttons, and ignores
 * dismissal whenever it is disabled.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Clicks are accepted only when enabled and not sending, so a second export cannot start while one
 * is in flight. While sending, the icon is replaced by a spinner of the same color.
 */
@Composable
fun StorefrontExportButton(
    enabled: Boolean,
    sending: Boolean,
    colors: StorefrontColors,
    export: () -> Unit
) {
    // The box shows only a glyph and no text, so the label is set as its semantics content
    // description for accessibility services.
    val description = stringResource(R.string.storefront_export)
    // The spinner uses this color as well. For example, with enabled false and sending true, the
    // spinner is drawn in colors.tertiary.
    val color = if (enabled) Color(0xFF3B82F6) else colors.tertiary
    Box(
        modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = description }
            .clickable(enabled = enabled && !sending, role = Role.Button, onClick = export),
        contentAlignment = Alignment.Center
    ) {
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = color,
                strokeWidth = 2.dp
            )
        } else {
            ReportGlyph('\uf4ca', color, 20)
        }
    }
}

/**
 * Only the exact id R.string.storefront_export_success counts as success. Any other id gets the
 * error colors, icon and title, because no warningTitle is passed.
 */
@Composable
fun StorefrontExportDialog(
    message: Int,
    colors: StorefrontColors,
    close: () -> Unit
) {
    StorefrontResultDialog(
        message = stringResource(message),
        succeeded = message == R.string.storefront_export_success,
        colors = colors,
        close = close
    )
}

/**
 * The success check comes before the warning check. With succeeded true and a warningTitle set,
 * the dialog uses the success colors and icon but shows warningTitle as its title, since the title
 * expression checks warningTitle first.
 */
@Composable
internal fun StorefrontResultDialog(
    message: String,
    succeeded: Boolean,
    colors: StorefrontColors,
    close: () -> Unit,
    warningTitle: Int? = null
) {
    // start and end form both the header and confirm-button gradients. start also tints the card
    // and button shadows, so these two values set the whole accent of the dialog.
    val start = when {
        succeeded -> Color(0xFF22C55E)
        warningTitle != null -> Color(0xFFF59E0B)
        else -> Color(0xFFEF4444)
    }
    val end = when {
        succeeded -> Color(0xFF16A34A)
        warningTitle != null -> Color(0xFFD97706)
        else -> Color(0xFFDC2626)
    }
    // close is passed as both dismiss and confirm, so this dialog can only be acknowledged.
    // showCancel keeps its default of false, which leaves the OK button alone in its row.
    StorefrontDialog(
        message = message,
        title = warningTitle ?: if (succeeded) {
            R.string.storefront_export_title
        } else {
            R.string.archive_error
        },
        start = start,
        end = end,
        icon = when {
            succeeded -> '\uf3ff'
            warningTitle != null -> '\uf661'
            else -> '\uf659'
        },
        colors = colors,
        confirmLabel = R.string.archive_ok,
        close = close,
        confirm = close
    )
}

/**
 * Underscores in the entry name are shown as dots, so a name of "a_b_c" appears as "a.b.c" in the
 * message. Only the delete button calls confirm. Cancel and dismissing from outside both call
 * close.
 */
@Composable
internal fun StorefrontDeleteConfirmation(
    entry: StorefrontEntry,
    colors: StorefrontColors,
    close: () -> Unit,
    confirm: () -> Unit
) {
    StorefrontDialog(
        message = stringResource(
            R.string.storefront_manage_delete_message,
            entry.name.replace('_', '.')
        ),
        title = R.string.storefront_manage_delete_title,
        start = Color(0xFFEF4444),
        end = Color(0xFFDC2626),
        icon = '\uf4c5',
        colors = colors,
        confirmLabel = R.string.storefront_manage_delete,
        close = close,
        confirm = confirm,
        showCancel = true
    )
}

@Composable
fun StorefrontDialog(
    message: String,
    title: Int,
    start: Color,
    end: Color,
    icon: Char,
    colors: StorefrontColors,
    confirmLabel: Int,
    close: () -> Unit,
    confirm: () -> Unit,
    showCancel: Boolean = false,
    enabled: Boolean = true
) {
    val shape = RoundedCornerShape(24.dp)
    val buttonShape = RoundedCornerShape(14.dp)
    // usePlatformDefaultWidth is false, so the card's width comes from its own padding and widthIn
    // limits rather than the platform dialog width.
    Dialog(
        // Dismissing is ignored while the dialog is disabled
        onDismissRequest = { if (enabled) close() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // SideEffect runs after each successful composition and sets the dim amount on the hosting
        // dialog window. The safe cast leaves the dim unchanged if the parent view is not a
        // DialogWindowProvider.
        val view = LocalView.current
        SideEffect {
            (view.parent as? DialogWindowProvider)
                ?.window
                ?.setDimAmount(0.54f)
        }
        // Modifier order matters here. Padding comes before widthIn, which caps the card at 340dp
        // inside 36dp side margins. Both shadows are drawn before the clip, so the clip does not
        // cut them off. The background follows the clip, so the surface gets rounded corners. The
        // black shadow is stronger in dark mode, at 0.5 alpha against 0.1 in light mode.
        Column(
            modifier = Modifier
                .padding(horizontal = 36.dp)
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .dropShadow(
                    shape,
                    Shadow(
                        radius = 15.dp,
                        color = start.copy(alpha = 0.2f),
                        offset = DpOffset(0.dp, 10.dp)
                    )
                )
                .dropShadow(
                    shape,
                    Shadow(
                        radius = 10.dp,
                        color = Color.Black.copy(alpha = if (colors.dark) 0.5f else 0.1f),
                        offset = DpOffset(0.dp, 8.dp)
                    )
                )
                .clip(shape)
                .background(colors.surface),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header fills the card width and runs a gradient from start to end behind the
            // icon circle and the title.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.linearGradient(listOf(start, end)))
                    .padding(vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon sits on a fixed 64dp circle of translucent white, so it stays readable
                // on any header gradient.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(Color.White.copy(alpha = 0.2f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    ReportGlyph(icon, Color.White, 36)
                }
                Text(
                    text = stringResource(title),
                    modifier = Modifier.padding(top = 14.dp),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = (-0.3).sp,
                    lineHeight = 28.sp
                )
            }
            // The message is already a resolved String here, unlike title and confirmLabel, which
            // are resource ids resolved inside this function.
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 8.dp),
                color = if (colors.dark) Color.White.copy(alpha = 0.85f) else Color(0xFF374151),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = 0.25.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.75.sp
            )
            // Both buttons have weight 1, so with showCancel they split the row evenly with a 12dp
            // gap. Without it, the confirm button fills the whole row.
            Row(
                modifier = Modifier
                    .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (showCancel) {
                    // Cancel calls close, the same callback as dismissing from outside, and it is
                    // disabled together with the rest of the dialog.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clip(buttonShape)
                            .background(if (colors.dark) Color(0xFF2C2C2E) else Color(0xFFF3F4F6))
                            .clickable(enabled = enabled, role = Role.Button, onClick = close),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            stringResource(R.string.cancel),
                            color = if (colors.dark) {
                                Color.White.copy(alpha = 0.7f)
                            } else {
                                Color(0xFF6B7280)
                            },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.SansSerif,
                            letterSpacing = 0.25.sp
                        )
                    }
                }
                // The colored shadow is placed before the clip, so the glow can extend beyond the
                // rounded button shape.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .dropShadow(
                            buttonShape,
                            Shadow(
                                radius = 12.dp,
                                color = start.copy(alpha = 0.35f),
                                offset = DpOffset(0.dp, 4.dp)
                            )
                        )
                        .clip(buttonShape)
                        .background(Brush.horizontalGradient(listOf(start, end)))
                        .clickable(enabled = enabled, role = Role.Button, onClick = confirm),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        stringResource(confirmLabel),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif,
                        letterSpacing = 0.25.sp
                    )
                }
            }
        }
    }
}
