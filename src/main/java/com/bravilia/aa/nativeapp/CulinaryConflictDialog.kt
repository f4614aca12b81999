/*
 * Draws an alert-style modal that reports a culinary conflict and offers three choices: leave,
 * accept the server version, or keep the local one. CulinaryConflictDialog fills the generic
 * CulinaryAlertPanel with a heading, a message naming the draft's stock, and three
 * divider-separated rows from CulinaryAlertAction. All text is drawn by CulinaryAlertText. While
 * conflict.resolving is true, every row is disabled and back-press dismissal is off. The panel
 * picks its colours from the dark flag and passes the text and divider colours into its body
 * lambda.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun CulinaryConflictDialog(
    conflict: CulinaryConflict,
    dark: Boolean,
    accent: Color,
    dismiss: () -> Unit,
    resolve: (CulinaryConflictChoice) -> Unit,
) {
    // canDismiss only affects back press. The panel never dismisses on an outside tap.
    CulinaryAlertPanel(dark = dark, dismiss = dismiss, canDismiss = !conflict.resolving) { ink, divider ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CulinaryAlertText(
                stringResource(R.string.culinary_conflict_title),
                ink = ink,
                size = 17,
                leading = 22,
                tracking = -0.5,
                weight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() },
            )
            // A draft with no stock still fills the message placeholder, using an em dash.
            val stock = conflict.draft.stock ?: "\u2014"
            CulinaryAlertText(
                stringResource(R.string.culinary_conflict_message, stock),
                ink = ink,
                size = 13,
                leading = 18,
                tracking = -0.2,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        HorizontalDivider(thickness = 0.3.dp, color = divider)
        // Leave makes no choice. It calls the same dismiss callback that the panel uses for back
        // press.
        CulinaryAlertAction(
            title = R.string.culinary_conflict_leave,
            color = accent,
            enabled = !conflict.resolving,
            action = dismiss,
        )
        HorizontalDivider(thickness = 0.3.dp, color = divider)
        CulinaryAlertAction(
            title = R.string.culinary_conflict_accept,
            color = accent,
            enabled = !conflict.resolving,
            action = { resolve(CulinaryConflictChoice.AcceptServer) },
        )
        HorizontalDivider(thickness = 0.3.dp, color = divider)
        // Keep ignores accent and always uses a red, with a separate shade for dark mode.
        CulinaryAlertAction(
            title = R.string.culinary_conflict_keep,
            color = if (dark) Color(0xFFFF453A) else Color(0xFFFF3B30),
            enabled = !conflict.resolving,
            action = { resolve(CulinaryConflictChoice.KeepLocal) },
        )
    }
}

@Composable
fun CulinaryAlertPanel(
    dark: Boolean,
    dismiss: () -> Unit,
    canDismiss: Boolean = true,
    body: @Composable ColumnScope.(Color, Color) -> Unit,
) {
    val ink = if (dark) Color.White else Color.Black
    val panel = if (dark) Color(0xFF282829) else Color(0xFFEFEFF0)
    // The divider colours carry their own alpha, so they stay translucent over the panel
    // background.
    val divider = if (dark) Color(0xFF545458).copy(alpha = 0.6f) else Color(0xFF3C3C43).copy(alpha = 0.29f)
    // usePlatformDefaultWidth is false, so the dialog fills the screen and the Column below sets
    // the panel width itself.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = canDismiss,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The dialog's window is found by casting the parent view to DialogWindowProvider. If the
        // cast fails, window is null and the dim amount is left unchanged.
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        // SideEffect runs after each successful composition, so the dim amount follows later
        // changes to dark.
        SideEffect { window?.setDimAmount(if (dark) 0.47843137f else 0.2f) }
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val large = LocalDensity.current.fontScale >= 1.5f
            // At a font scale of 1.5 or more the panel is 310dp wide, otherwise 270dp. The width
            // is capped at the available width minus 24dp and is never below 1dp. Example: on a
            // 280dp-wide screen at normal scale, min(270, 256) gives 256dp.
            val width = minOf(if (large) 310.dp else 270.dp, (maxWidth - 24.dp).coerceAtLeast(1.dp))
            // The clip comes before the background so the fill gets rounded corners. Scrolling
            // keeps tall content reachable at large font scales.
            Column(
                modifier = Modifier
                    .width(width)
                    .clip(RoundedCornerShape(13.dp))
                    .background(panel)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = { body(ink, divider) },
            )
        }
    }
}

@Composable
fun CulinaryAlertAction(
    title: Int,
    color: Color,
    enabled: Boolean,
    action: () -> Unit,
) {
    // heightIn keeps each row at least 45dp tall. With enabled false, clickable ignores taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 45.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        CulinaryAlertText(
            stringResource(title),
            ink = if (enabled) color else color.copy(alpha = 0.42f),
            size = 17,
            leading = 22,
            tracking = 0.0,
        )
    }
}

@Composable
fun CulinaryAlertText(
    label: String,
    ink: Color,
    size: Int,
    leading: Int,
    tracking: Double,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Normal,
) {
    // Size, leading and tracking are plain numbers converted to sp. Centered line-height alignment
    // with no trimming spaces each line evenly.
    Text(
        text = label,
        modifier = modifier,
        style = TextStyle(
            color = ink,
            fontSize = size.sp,
            fontWeight = weight,
            letterSpacing = tracking.sp,
            textAlign = TextAlign.Center,
            lineHeight = leading.sp,
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None,
            ),
        ),
    )
}
