/*
 * Shows a full-screen maintenance notice that the user cannot dismiss: a pulsing, swaying icon, a
 * fixed heading, the caller's message and an indeterminate spinner. One infinite transition drives
 * a single glow value from 0 to 1 and back. That value feeds the icon's shadow depth, shadow
 * opacity and rotation, so all three pulse in step. The dialog window's own dim is switched off
 * after composition so that only this file's translucent backdrop darkens the screen.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

/**
 * The dialog has no dismiss path of its own, so it stays on screen for as long as the caller keeps
 * this composable in the composition.
 */
@Composable
fun MaintenanceDialog(message: String) {
    val accentColor = Color(0xFF38BDF8)
    val shape = RoundedCornerShape(28.dp)
    val pulse = rememberInfiniteTransition(label = "Maintenance pulse")
    // With tween 2200 ms and RepeatMode.Reverse, glow rises from 0 to 1 in 2200 ms and falls back
    // in another 2200 ms, so one full pulse lasts 4400 ms.
    val glow by pulse.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Reverse),
        label = "Maintenance glow",
    )

    // onDismissRequest does nothing, and back press and outside taps are both disabled, so the
    // user cannot close the dialog. Turning off the platform default width and decor fitting lets
    // the content span the whole window, edge to edge.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // If the view's parent is not a DialogWindowProvider, dialogWindow is null and the window
        // keeps its default dim. SideEffect runs after every successful composition, which
        // reapplies the zero dim each time.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        SideEffect {
            dialogWindow?.setDimAmount(0f)
        }
        // The translucent backdrop fills the entire window, including the area under the system
        // bars. safeDrawingPadding applies only afterwards, so the card stays clear of the bars
        // and cutouts while the backdrop still covers them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xE60B1020))
                .safeDrawingPadding()
                .padding(horizontal = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Shadow, gradient and border come before verticalScroll, so the card frame stays
            // fixed while its contents scroll. The padding after verticalScroll sits inside the
            // scrolled content. The card width is capped at 420 dp on wide screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .padding(vertical = 16.dp)
                    .shadow(24.dp, shape, clip = false, ambientColor = Color(0x400EA5E9), spotColor = Color(0x400EA5E9))
                    .background(
                        brush = Brush.linearGradient(
                            listOf(Color(0xFF1A1A2E), Color(0xFF16213E), Color(0xFF0F3460)),
                        ),
                        shape = shape,
                    )
                    .border(1.5.dp, accentColor.copy(alpha = 0.35f), shape)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 29.5.dp, top = 37.5.dp, end = 29.5.dp, bottom = 33.5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shadow elevation runs from 14 dp to 24 dp and shadow alpha from 0.35 to 0.70 as
                // glow goes from 0 to 1. For example, glow 0.5 gives 19 dp and alpha 0.525.
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .shadow(
                            elevation = (14f + glow * 10f).dp,
                            shape = CircleShape,
                            ambientColor = accentColor.copy(alpha = 0.35f + glow * 0.35f),
                            spotColor = accentColor.copy(alpha = 0.35f + glow * 0.35f),
                        )
                        .background(
                            brush = Brush.linearGradient(listOf(accentColor, Color(0xFF6366F1))),
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The rotation sweeps from 0 to 28.648 degrees and back, in step with the
                    // shadow pulse.
                    ReportGlyph('\uf43d', Color.White, 46, Modifier.rotate(glow * 28.648f), false)
                }

                Spacer(Modifier.height(26.dp))

                // The heading semantics let accessibility services move to this title as a
                // heading.
                Text(
                    text = "Ведутся технические работы",
                    modifier = Modifier.semantics { heading() },
                    color = Color.White,
                    fontSize = 23.sp,
                    lineHeight = 27.6.sp,
                    fontFamily = storefrontFont,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.3).sp,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(14.dp))

                // The message is trimmed first, so an empty or whitespace-only message falls back
                // to the built-in two-line text. For example, "  " trims to "" and the default
                // text is shown.
                Text(
                    text = message.trim().ifEmpty {
                        "Приложение временно недоступно.\nМы скоро вернёмся."
                    },
                    color = Color.White.copy(alpha = 0.82f),
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(28.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                 ) {
                    // The indicator is indeterminate and has no progress value, because the dialog
                    // gives no estimate of when maintenance will end.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 1.5.dp,
                    )
                    Text(
                        text = "Пожалуйста, подождите",
                        color = Color.White.copy(alpha = 0.60f),
                        fontSize = 13.sp,
                        fontFamily = storefrontFont,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.sp,
                    )
                }
            }
        }
    }
}
