package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val communityRed = Color(0xFFEF4444)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongParameterList")
private fun CommunitySheet(
    height: Dp,
    panel: MessengerCommunityPanel,
    palette: TaskPalette,
    close: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swipe gestures are off while a save is in progress, so the sheet cannot be dragged shut
    // mid-save.
    val sheetSwipeEnabled = !panel.saving
    // The sheet applies only IME insets, keeping fields above the keyboard; the navigation bar
    // inset is padded inside the column instead.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = palette.card,
        scrimColor = Color.Black.copy(alpha = 0.54f),
        dragHandle = null,
        sheetGesturesEnabled = sheetSwipeEnabled,
        sheetMaxWidth = 640.dp,
        contentWindowInsets = { WindowInsets.ime },
    ) {
        // Dp.Unspecified lets the sheet size to its content; any other value fixes its height.
        Column(
            (if (height != Dp.Unspecified) Modifier.height(height) else Modifier)
                .fillMaxWidth()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .padding(top = 10.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .background(Color(if (palette.dark) 0xFF3A3A3C else 0xFFD1D1D6), CircleShape),
            )
            // One bar covers both loading and saving.
            if (panel.saving || panel.loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (panel.failed) {
                Text(
                    stringResource(R.string.messenger_community_failed),
                    Modifier.padding(8.dp),
                    color = communityRed,
                    fontSize = 13.sp,
                    fontFamily = storefrontFont,
                    textAlign = TextAlign.Center,
                )
            }
            content()
        }
    }
}
