/*
 * Shows an action-sheet-style modal bottom sheet: one scrollable rounded card with a title, an
 * optional message and a row per action, then a separate card holding the dismiss button. Every
 * button tap goes through the local dismiss helper, which animates the sheet closed before running
 * the chosen callback. A shared closing flag blocks repeat taps and turns off drag gestures while
 * that runs. DynamicsSheetAction draws each tappable row, and colors switch between palettes by
 * artDarkTheme.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalesDynamicsSheet(
    title: String,
    dismissLabel: String,
    close: () -> Unit,
    message: String? = null,
    actions: List<Pair<String, () -> Unit>> = emptyList(),
) {
    val darkTheme = artDarkTheme()
    val text = Color(if (darkTheme) 0x96F1F1F1 else 0x851D1D1D)
    val scrollBackground = Color(if (darkTheme) 0xBE292929 else 0xC8FCFCFC)
    val separator = Color(if (darkTheme) 0xD57D7D7D else 0xD4C9C9C9)
    val footerBackground = Color(if (darkTheme) 0xFF2C2C2C else 0xFFFFFFFF)
    val action = Color(if (darkTheme) 0xFF0A84FF else 0xFF007AFF)
    val shape = RoundedCornerShape(14.dp)
    // Skipping the partial state makes the sheet open fully, so hide() animates it straight off
    // screen.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    var closing by remember { mutableStateOf(false) }
    val screenHeight = LocalWindowInfo.current.containerSize.height
    val density = LocalDensity.current
    // The window height is in pixels, so 74% of it is converted to dp to cap the scroll card; for
    // example, 2000 px at density 2.5 gives 1480 px, which is 592 dp.
    val maxSheetHeight = with(density) { (screenHeight * 0.74f).toDp() }
    val scrim = Color(if (darkTheme) 0x7A000000 else 0x33000000)

    // Hides the sheet before running the action; ignores taps while already closing.
    fun dismiss(action: () -> Unit) {
        // closing is Compose state, so setting it also recomposes the sheet with gestures disabled
        // until the action finishes.
        if (closing) return
        closing = true
        scope.launch {
            try {
                // hide() suspends until the animation ends, so the callback runs only after the
                // sheet is gone; if hide() throws, the callback is skipped but finally still
                // clears the flag.
                sheetState.hide()
                action()
            } finally {
                closing = false
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        sheetMaxWidth = 640.dp,
        sheetGesturesEnabled = !closing,
        containerColor = Color.Transparent,
        scrimColor = scrim,
        dragHandle = null,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(scrollBackground)
                    .heightIn(max = maxSheetHeight)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    title,
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 13.5f.dp, end = 16.dp, bottom = if (message == null) 13.5f.dp else 0.dp),
                    textAlign = TextAlign.Center,
                    color = text,
                    fontFamily = FontFamily.SansSerif,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (message != null) {
                    Text(
                        message,
                        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 13.5f.dp),
                        textAlign = TextAlign.Center,
                        color = text,
                        fontFamily = FontFamily.SansSerif,
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                    )
                }
                // A divider comes before each action, so the first one also separates the title
                // block from the actions; an empty list leaves a card with only the title.
                actions.forEach { (label, callback) ->
                    HorizontalDivider(color = separator, thickness = 0.3f.dp)
                    // Each callback is wrapped in dismiss, so the sheet hides before the caller's
                    // code runs.
                    DynamicsSheetAction(label, action, click = { dismiss(callback) })
                }
            }
            // The dismiss button sits outside the height-capped scroll area, so it stays visible
            // however many actions there are.
            Box(
                Modifier.fillMaxWidth().clip(shape).background(footerBackground),
                contentAlignment = Alignment.TopStart,
            ) {
                DynamicsSheetAction(dismissLabel, action, click = { dismiss(close) }, bold = true)
            }
        }
    }
}

@Composable
private fun DynamicsSheetAction(
    label: String,
    color: Color,
    click: () -> Unit,
    bold: Boolean = false,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 57.17f.dp)
            .clickable(role = Role.Button, onClick = click)
            .padding(horizontal = 10.dp, vertical = 8.6f.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = color,
            fontFamily = FontFamily.SansSerif,
            fontSize = 17.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
        )
    }
}
