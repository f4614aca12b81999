/*
 * Shows dashboard analytics sync to the user in two ways: an inline banner while a sync runs, and
 * a modal dialog that reports how it ended. The banner takes a DashboardSyncProgress and uses its
 * message resource for the label and its fraction for a thin bar. The dialog takes only a success
 * flag and an optional store name, and picks its colours, icon, title and detail text from them.
 * Both read colours from TaskPalette and text from storefrontFont and hold no state of their own.
 * The dialog gives the same close callback to outside dismissal and to its button.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

@Composable
fun DashboardSyncBanner(progress: DashboardSyncProgress, palette: TaskPalette) {
    // One accent colour is used for both the spinner and the bar fill, so the two always match.
    val accent = Color(0xFF007AFF)
    // The same track colour fills the card and the bar's unfilled groove.
    val track = if (palette.dark) Color(0xFF2C2C2E) else Color.White
    val shape = RoundedCornerShape(16.dp)

    // Modifier order matters here. The outer padding insets the shadow and card from the screen
    // edge. dropShadow comes before background so the shadow is drawn behind the card. The final
    // 14dp padding comes after the border, so the content sits inside it.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 18.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) 0.28f else 0.06f),
                    offset = DpOffset(0.dp, 8.dp),
                ),
            )
            .background(track, shape)
            .border(0.6.dp, palette.border, shape)
            .padding(14.dp),
    ) {
        // No progress value is passed, so the spinner keeps spinning whatever the fraction is;
        // only the bar shows how far the sync has got.
        CircularProgressIndicator(
            color = accent,
            strokeWidth = 2.dp,
            modifier = Modifier.size(20.dp),
        )
        // weight(1f) gives the text and bar all the width left after the 20dp spinner and the 14dp
        // gap.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = stringResource(progress.message),
                color = palette.ink,
                fontFamily = storefrontFont,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(track)
                    .semantics {
                        // The range 0f..1f matches the input that fillMaxWidth takes, so
                        // accessibility services report the same share that is drawn; a fraction
                        // of 0.4 is announced as 40%.
                        progressBarRangeInfo = ProgressBarRangeInfo(progress.fraction, 0f..1f)
                    },
            ) {
                // The fill's width is fraction times the track width. For example, 0.25 on a 300dp
                // track draws 75dp. The fraction is expected to stay within 0..1.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.fraction)
                        .height(5.dp)
                        .background(accent),
                )
            }
        }
    }
}

@Composable
fun DashboardSyncDialog(
    success: Boolean,
    store: String?,
    palette: TaskPalette,
    close: () -> Unit,
) {
    // One gradient, green for success and red for failure, colours both the header band and the
    // button.
    val gradient = if (success) {
        listOf(Color(0xFF22C55E), Color(0xFF16A34A))
    } else {
        listOf(Color(0xFFEF4444), Color(0xFFDC2626))
    }
    val shape = RoundedCornerShape(24.dp)
    // Branches are checked in order, so a failure shows the failed text even when a store is
    // given. A null or blank store, such as "  ", falls back to the all-stores text. Only a
    // non-blank name is formatted into the per-store string.
    val detail = when {
        !success -> stringResource(R.string.analytics_sync_failed)
        store.isNullOrBlank() -> stringResource(R.string.analytics_sync_all_stores)
        else -> stringResource(R.string.analytics_sync_store, store)
    }

    // With the platform default width turned off, the card's width comes from the 36dp side
    // padding and the 340dp cap below.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val view = LocalView.current
        // The safe cast leaves dialogWindow null if the view's parent does not provide a window,
        // and then the dim call is skipped and the default dim stays.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful composition, so the dim amount is applied again
        // each time the dialog recomposes.
        SideEffect {
            dialogWindow?.setDimAmount(0.54f)
        }
        // clip comes before background, so both the card fill and the header gradient inside it
        // get the 24dp rounded corners.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .padding(horizontal = 36.dp)
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .clip(shape)
                .background(palette.card),
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.linearGradient(gradient))
                    .padding(vertical = 28.dp),
            ) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(64.dp)
                        .background(Color.White.copy(alpha = 0.20f), CircleShape),
                ) {
                    // The glyph and the title below both switch on success, together with the
                    // gradient.
                    ReportGlyph(
                        symbol = if (success) '\uf3ff' else '\uf3fd',
                        color = Color.White,
                        size = 36,
                    )
                }
                Text(
                    text = stringResource(
                        if (success) R.string.analytics_sync_success_title
                        else R.string.analytics_sync_error_title,
                    ),
                    color = Color.White,
                    fontFamily = storefrontFont,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.3).sp,
                )
            }
            Text(
                text = detail,
                color = if (palette.dark) Color.White.copy(alpha = 0.85f) else Color(0xFF374151),
                fontFamily = storefrontFont,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 21.75.sp,
                modifier = Modifier.padding(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 8.dp),
            )
            // Padding comes before height and clip, so the 48dp button is inset from the card
            // edges. clickable comes after clip, so the press ripple keeps the 12dp rounded shape.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(gradient))
                    .clickable(role = Role.Button, onClick = close),
            ) {
                Text(
                    text = stringResource(R.string.login_sync_acknowledge),
                    color = Color.White,
                    fontFamily = storefrontFont,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
