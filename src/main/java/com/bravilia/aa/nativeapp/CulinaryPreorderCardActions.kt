package com.bravilia.aa.nativeapp

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a bottom sheet with two stacked cards. The first card holds the dish heading and the edit
 * and cancel buttons over a frosted copy of `board`. The second card holds a separate close
 * button. Dragging is turned off. The sheet can be left through `onDismissRequest` (a scrim tap or
 * back press) or through the close button, and both call `close`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CulinaryPreorderCardActions(
    dish: String,
    colors: PreorderColors,
    board: GraphicsLayer,
    editEnabled: Boolean,
    cancelEnabled: Boolean,
    close: () -> Unit,
    edit: () -> Unit,
    cancel: () -> Unit,
) {
    val density = LocalDensity.current
    val windowHeight = with(density) {
        LocalWindowInfo.current.containerSize.height.toDp()
    }
    // Each of these colours has one value for the dark theme and one for the light theme, chosen
    // by `colors.dark`. `scrim` is used both as the sheet's scrim and inside the backdrop.
    val tint = Color(if (colors.dark) 0xBE292929 else 0xC8FCFCFC)
    val separator = Color(if (colors.dark) 0xD57D7D7D else 0xD4C9C9C9)
    val textColor = Color(if (colors.dark) 0x96F1F1F1 else 0x851D1D1D)
    val cancelBackground = if (colors.dark) Color(0xFF2C2C2C) else Color.White
    val scrim = Color(if (colors.dark) 0x7A000000 else 0x33000000)
    // Skipping the partially expanded state makes the sheet open straight to its full content
    // height. With gestures also disabled, it has no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        sheetMaxWidth = Dp.Unspecified,
        sheetGesturesEnabled = false,
        shape = RectangleShape,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        scrimColor = scrim,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Vertical scrolling keeps every button reachable when large font scales make the
            // cards taller than the space between the system bars.
            Column(
                modifier = Modifier
                    .widthIn(max = windowHeight)
                    .fillMaxWidth()
                    .padding(start = 8.dp, end = 8.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Clipping here rounds the backdrop and the button column together.
                // `matchParentSize` makes the backdrop take the size of the column rather than set
                // it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    PreorderMenuBackdrop(
                        modifier = Modifier.matchParentSize(),
                        layer = board,
                        tint = tint,
                        scrim = scrim,
                        dark = colors.dark,
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CulinaryAlertText(
                            dish,
                            textColor,
                            13,
                            17,
                            -0.2,
                            Modifier.padding(
                                horizontal = 16.dp,
                                vertical = 13.5.dp,
                            ).semantics { heading() },
                        )
                        HorizontalDivider(thickness = 0.3.dp, color = separator)
                        PreorderMenuButton(
                            label = stringResource(R.string.culinary_preorder_edit_action),
                            color = colors.calendarAccent,
                            enabled = editEnabled,
                            onClick = edit,
                        )
                        HorizontalDivider(thickness = 0.3.dp, color = separator)
                        PreorderMenuButton(
                            label = stringResource(R.string.culinary_preorder_cancel),
                            color = preorderDestructive(colors.dark),
                            enabled = cancelEnabled,
                            onClick = cancel,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The close button sits on an opaque background instead of the frosted backdrop.
                // It is always enabled, so the sheet can be left even when both edit and cancel
                // are disabled.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(cancelBackground),
                ) {
                    PreorderMenuButton(
                        label = stringResource(R.string.kitchen_close),
                        color = colors.calendarAccent,
                        enabled = true,
                        onClick = close,
                    )
                }
            }
        }
    }
}

/**
 * Draws a blurred copy of `layer` that is aligned to this view's own spot in the window, then
 * draws `scrim` and `tint` over it. When blurring is not possible or there is nothing to show yet,
 * it draws a plain `fallback` colour instead.
 */
@Composable
private fun PreorderMenuBackdrop(
    modifier: Modifier,
    layer: GraphicsLayer,
    tint: Color,
    scrim: Color,
    dark: Boolean,
) {
    val fallback = Color(if (dark) 0xFF232324 else 0xFFEFEFF0)
    // `BlurEffect` relies on render effects, which need API 31. Older devices get only the solid
    // fallback box and skip the layer work entirely.
    if (Build.VERSION.SDK_INT < 31) {
        Box(modifier.background(fallback))
        return
    }
    val frostedLayer = rememberGraphicsLayer()
    // The origin is Unspecified until the first placement reports a window position. Until then
    // the Canvas draws the fallback, and the state change triggers a redraw once the position is
    // known.
    var sourceOrigin by remember { mutableStateOf(Offset.Unspecified) }
    Canvas(
        modifier = modifier.onGloballyPositioned {
            sourceOrigin = it.positionInWindow()
        },
    ) {
        val origin = sourceOrigin
        // The fallback is also used while the board layer has zero width or height, since there is
        // nothing recorded to blur yet.
        if (
            (origin == Offset.Unspecified) ||
            (layer.size.width == 0) ||
            (layer.size.height == 0)
        ) {
            drawRect(fallback)
            return@Canvas
        }
        // Blurred copy of the board, shifted so it lines up with this view's window position.
        val radius = 30.dp.toPx()
        // The blur is set as the frosted layer's render effect, and the board is re-recorded into
        // it on every draw. Changes to the board therefore show up in the frosted copy.
        frostedLayer.renderEffect = BlurEffect(radius, radius, TileMode.Clamp)
        frostedLayer.record(layer.size) {
            drawLayer(layer)
        }
        // Translating by the negative window origin puts the board content at this view's window
        // position at the canvas's top-left. For example, for a view at (8, 600), the board pixel
        // at (8, 600) is drawn at (0, 0).
        val dx = -origin.x
        val dy = -origin.y
        drawContext.transform.translate(dx, dy)
        // The `finally` block undoes the translation even if drawing throws, so the scrim and tint
        // below are drawn in the view's own untranslated coordinates.
        try {
            drawLayer(frostedLayer)
        } finally {
            drawContext.transform.translate(-dx, -dy)
        }
        // The scrim colour that the sheet lays over the rest of the screen is drawn over the blur
        // first. The theme tint is then drawn on top of it.
        drawRect(scrim)
        drawRect(tint)
    }
}

@Composable
private fun PreorderMenuButton(
    label: String,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // Converting 17sp to dp gives 17 times the user's font scale. This value drives the button's
    // size steps below.
    val scaledFontSize = with(density) { 17.sp.toDp().value }
    // The steps join without jumps and never go down as the scale rises. Scale 1.0 gives 17, so
    // 21. Scale 1.1 gives 18.7, so 22.7. Scale 1.2 gives 20.4, so 23.7. Scale 1.3 gives 22.1, so
    // 24. Scale 1.5 gives 25.5, which is used as it is.
    val baseFontSize = when {
        scaledFontSize <= 17f -> 21f
        scaledFontSize <= 19f -> scaledFontSize + 4f
        scaledFontSize <= 21f ->
            23f + (scaledFontSize - 19f) / 2f
        scaledFontSize <= 24f -> 24f
        else -> scaledFontSize
    }
    val buttonHeight = 57.17.dp
    // The padding grows with the font size. At the default size of 21, it is 1.8 + 8.4 = 10.2dp on
    // the top and on the bottom.
    val verticalPadding = (1.8f + baseFontSize * 0.4f).dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = buttonHeight)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(
                vertical = verticalPadding,
                horizontal = 10.dp,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (enabled) color else color.copy(alpha = 0.45f),
            fontSize = with(density) { baseFontSize.dp.toSp() },
            fontWeight = FontWeight(400),
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
            textAlign = TextAlign.Center,
            lineHeight = with(density) { (baseFontSize * 4f / 3f).dp.toSp() },
        )
    }
}

/**
 * Explains why a preorder draft is blocked, with a conflict variant and a pending variant chosen
 * from `draft.status`. Only a conflict offers to discard the draft. The acknowledge button is
 * shown in both cases and always calls `close`.
 */
@Composable
fun CulinaryPreorderDraftDialog(
    draft: CulinaryPreorderDraft,
    colors: PreorderColors,
    enabled: Boolean,
    close: () -> Unit,
    discard: () -> Unit,
) {
    val isConflict =
        (draft.status == CulinaryPreorderDraftStatus.Conflict)
    val title = stringResource(
        if (isConflict) {
            R.string.culinary_preorder_conflict_title
        } else {
            R.string.culinary_preorder_pending_title
        },
    )
    // For a conflict, the draft's own `failureMessage` is shown when it is non-null. Otherwise a
    // generic conflict explanation is used. The pending variant always uses its fixed text.
    val message = if (isConflict) {
        draft.failureMessage
            ?: stringResource(R.string.culinary_preorder_conflict_detail)
    } else {
        stringResource(R.string.culinary_preorder_pending_detail)
    }
    // `CulinaryAlertPanel` hands `textColor` and `rule` to this block, and the block uses them for
    // the texts and dividers.
    CulinaryAlertPanel(colors.dark, close) { textColor, rule ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CulinaryAlertText(
                title,
                textColor,
                17,
                22,
                -0.5,
                Modifier.semantics { heading() },
                FontWeight.SemiBold,
            )
            CulinaryAlertText(
                message,
                textColor,
                13,
                18,
                -0.2,
                Modifier.padding(top = 2.dp),
            )
        }
        HorizontalDivider(thickness = 0.3.dp, color = rule)
        // The discard action and its divider appear only for a conflict, and only `enabled` gates
        // the discard. The acknowledge action below is always enabled, so the dialog can still be
        // closed while discarding is unavailable.
        if (isConflict) {
            CulinaryAlertAction(
                R.string.culinary_discard_draft,
                preorderDestructive(colors.dark),
                enabled,
                discard,
            )
            HorizontalDivider(thickness = 0.3.dp, color = rule)
        }
        CulinaryAlertAction(
            R.string.culinary_preorder_understood,
            colors.calendarAccent,
            true,
            close,
        )
    }
}

/**
 * Gives the colour for destructive actions, with one value for the dark theme and one for the
 * light theme. It is shared by the sheet's cancel button and the dialog's discard action.
 */
private fun preorderDestructive(dark: Boolean): Color =
    Color(if (dark) 0xFFFF453A else 0xFFFF3B30)
