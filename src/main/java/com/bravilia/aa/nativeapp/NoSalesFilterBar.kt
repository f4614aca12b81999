/*
 * Draws the no-sales report filter bar: three single-filter buttons and one photo button that
 * opens a bottom-sheet menu. NoSalesFilterBar counts the rows each NoSalesFilter matches and hands
 * those counts to ReportFilterButton or ReportPhotoFilterButton; every choice goes back through
 * the same select callback. The photo button first sets a busy flag, then runs
 * loadBackdropForPhotoMenu in a coroutine with setters for its busy, backdrop and open state.
 * NoSalesPhotoMenu is composed only once the open flag is true. It picks opaque or translucent
 * surfaces depending on whether a backdrop was supplied, and scales its text with the system font
 * size.
 */
package com.bravilia.aa.nativeapp

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import kotlinx.coroutines.launch


@Composable
fun NoSalesFilterBar(
    rows: List<NoSalesWireRow>,
    active: NoSalesFilter,
    select: (NoSalesFilter) -> Unit,
) {
    // Both photo counts are worked out once, before the Row, and passed to the photo button as
    // plain numbers. Each count is a separate full pass over rows, like the per-button counts
    // below.
    val photoCount = rows.count { NoSalesFilter.WithPhoto.matches(it) }
    val noPhotoCount = rows.count { NoSalesFilter.WithoutPhoto.matches(it) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each button is wrapped in ArtLegendTarget with its own ArtLegendTip key, in the same
        // order as the buttons.
        ArtLegendTarget(ArtLegendTip.Showcase) {
            // isActive is true only when active equals this button's filter, so at most one of the
            // three single-filter buttons is highlighted at a time.
            ReportFilterButton(
                label = stringResource(NoSalesFilter.Showcase.label),
                icon = '\uF425',
                accent = Color(0xFFEF4444),
                isActive = active == NoSalesFilter.Showcase,
                count = rows.count { NoSalesFilter.Showcase.matches(it) },
                select = { select(NoSalesFilter.Showcase) },
            )
        }
        ArtLegendTarget(ArtLegendTip.PriceTag) {
            ReportFilterButton(
                label = stringResource(NoSalesFilter.PriceTag.label),
                icon = '\uF48D',
                accent = Color(0xFFF97316),
                isActive = active == NoSalesFilter.PriceTag,
                count = rows.count { NoSalesFilter.PriceTag.matches(it) },
                select = { select(NoSalesFilter.PriceTag) },
            )
        }
        ArtLegendTarget(ArtLegendTip.Request) {
            ReportFilterButton(
                label = stringResource(NoSalesFilter.Request.label),
                icon = '\uF5C2',
                accent = Color(0xFF8B5CF6),
                isActive = active == NoSalesFilter.Request,
                count = rows.count { NoSalesFilter.Request.matches(it) },
                select = { select(NoSalesFilter.Request) },
            )
        }
        // The photo button gets the outer select unchanged, because its menu chooses between
        // WithPhoto and WithoutPhoto. No active flag is passed, so this button's look does not
        // depend on the current filter.
        ArtLegendTarget(ArtLegendTip.Photo) {
            ReportPhotoFilterButton(
                withPhoto = photoCount,
                withoutPhoto = noPhotoCount,
                select = select,
            )
        }
    }
}

/**
 * The default dimension scales 38dp by the font scale but never drops below it. A scale of 1.3
 * gives 49.4dp, while 0.85 stays at 38dp.
 */
@Composable
fun ReportPhotoFilterButton(
    withPhoto: Int,
    withoutPhoto: Int,
    dimension: Dp = 38.dp * LocalDensity.current.fontScale.coerceAtLeast(1f),
    enabled: Boolean = true,
    select: (NoSalesFilter) -> Unit,
) {
    // menuOpen is saveable, but menuBusy and menuBackdrop are only remembered. After a
    // configuration change the menu can come back open with a null backdrop, and NoSalesPhotoMenu
    // then uses its opaque colours.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    var menuBusy by remember { mutableStateOf(false) }
    var menuBackdrop by remember { mutableStateOf<ReportBackdrop?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dark = artDarkTheme()
    // The order of checks means any row without a photo turns the button red, even if others have
    // photos. Green appears only when withoutPhoto is 0 and withPhoto is above 0, for example 0
    // and 5. Both zero gives grey.
    val accent = when {
        withoutPhoto > 0 -> if (dark) Color(0xFFFF453A) else Color(0xFFFF3B30)
        withPhoto > 0 -> if (dark) Color(0xFF30D158) else Color(0xFF34C759)
        else -> Color(0xFF8E8E93)
    }
    val description = stringResource(R.string.no_sales_photo_counts, withPhoto, withoutPhoto)
    val shape = RoundedCornerShape(6.dp)
    val density = LocalDensity.current
    // The count row's height is 16sp converted to dp, so it grows with the font scale and matches
    // the largest auto-size step.
    val countLineHeight = with(density) { 16.sp.toDp() }
    // Each count starts at 16sp and shrinks in 0.25sp steps, down to 3sp, until it fits on one
    // line in its half of the button.
    val countFit = TextAutoSize.StepBased(3.sp, 16.sp, 0.25.sp)
    // The whole button exposes one description with both counts. The icon glyph clears its own
    // semantics so it is not read out as text.
    Column(
        Modifier
            .size(dimension)
            .semantics { contentDescription = description }
            .clickable(enabled = enabled && !menuBusy, role = Role.Button) {
                // menuBusy is set before the coroutine starts, so clickable turns off at once and
                // a second tap while loading does nothing. The loader gets lambdas that write
                // busy, backdrop and open state back into this composable.
                menuBusy = true
                scope.launch {
                    loadBackdropForPhotoMenu(context, { menuBusy = it }, { menuBackdrop = it }, { menuOpen = it })
                }
            }
            .background(Brush.linearGradient(listOf(accent.copy(0.14f), accent.copy(0.06f))), shape)
            .border(1.dp, accent.copy(0.25f), shape),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The offsets (+2dp on the icon, −1dp on the counts) nudge the glyph and the numbers
        // closer together inside the fixed square.
        Text(
            text = "\uF3F5",
            modifier = Modifier.offset(y = 2.dp).clearAndSetSemantics { },
            color = accent,
            fontSize = 20.sp,
            fontFamily = reportIcons,
            lineHeight = 20.sp,
        )
        // Both counts have weight 1f, so each gets half the width. The with-photo count is aligned
        // left and the without-photo count right.
        Row(
            Modifier
                .fillMaxWidth()
                .height(countLineHeight)
                .offset(y = (-1).dp)
                .padding(horizontal = 1.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                withPhoto.toString(),
                Modifier.weight(1f),
                color = accent,
                autoSize = countFit,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                lineHeight = 16.sp,
                maxLines = 1,
            )
            Text(
                withoutPhoto.toString(),
                Modifier.weight(1f),
                color = accent,
                autoSize = countFit,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                lineHeight = 16.sp,
                maxLines = 1,
            )
        }
    }
    // The menu exists only while menuOpen is true. Dismissing clears both the open flag and the
    // stored backdrop.
    if (menuOpen) {
        NoSalesPhotoMenu(
            withPhoto = withPhoto,
            withoutPhoto = withoutPhoto,
            dark = dark,
            backdrop = menuBackdrop,
            dismiss = {
                menuOpen = false
                menuBackdrop = null
            },
            select = select,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NoSalesPhotoMenu(
    withPhoto: Int,
    withoutPhoto: Int,
    dark: Boolean,
    backdrop: ReportBackdrop?,
    dismiss: () -> Unit,
    select: (NoSalesFilter) -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    // With no backdrop the surfaces are opaque. When a backdrop is present they switch to
    // translucent colours, so the blurred image drawn underneath shows through.
    val surface = if (backdrop == null && dark) Color(0xFF292929)
        else if (backdrop == null) Color(0xFFFCFCFC)
        else if (dark) Color(0xBE292929) else Color(0xC8FCFCFC)
    val pressedSurface = if (backdrop == null && dark) Color(0xFF515151)
        else if (backdrop == null) Color(0xFFE0E0E0)
        else if (dark) Color(0xC1515151) else Color(0xCAE0E0E0)
    val cancelSurface = if (dark) Color(0xFF2C2C2C) else Color.White
    val cancelPressedSurface = if (dark) Color(0xFF494949) else Color(0xFFECECEC)
    val headerColor = if (dark) Color(0x96F1F1F1) else Color(0x851D1D1D)
    val dividerColor = if (dark) Color(0xD57D7D7D) else Color(0xD4C9C9C9)
    val actionColor = if (dark) Color(0xFF0A84FF) else Color(0xFF007AFF)
    val scrim = if (dark) Color(0x7A000000) else Color(0x33000000)
    val bottomInsets = WindowInsets.navigationBars
    val density = LocalDensity.current
    val bottomInset = with(density) { bottomInsets.getBottom(density).toDp() }
    // contentWindowInsets already pads by the navigation-bar inset, so this only tops the gap up
    // to 8dp. An inset of 0dp gives 8dp of padding; an inset of 24dp gives 0dp, leaving 24dp in
    // total.
    val bottomPadding = (8.dp - bottomInset).coerceAtLeast(0.dp)
    // fontSize is 17sp expressed as a number of dp, so it follows the user's font scale.
    val fontSize = with(density) { 17.sp.toDp().value }
    // Maps the system font size onto the sheet's text size, in dp.
    val menuScale = when {
        // Worked values: a scale of 1.0 gives 17, which maps to 21. A scale of 1.1 gives 18.7,
        // which maps to 22.7. A scale of 1.3 gives 22.1, which is held at 24. A scale of 1.5 gives
        // 25.5, which passes through unchanged. The bands meet at 19→23 and 21→24, so the size
        // never jumps.
        fontSize <= 17f -> 21f
        fontSize <= 19f -> 21f + (fontSize - 17f)
        fontSize <= 21f -> 23f + ((fontSize - 19f) / 2f)
        fontSize <= 24f -> 24f
        else -> fontSize
    }
    // The chosen dp size is turned back into sp here, for use as a font size.
    val textSize = with(density) { menuScale.dp.toSp() }
    // Row padding grows with the text. At 21dp the spacing is 21 × 0.4 + 1.8 = 10.2dp.
    val spacing = (menuScale * 0.4f + 1.8f).dp
    val cancelInteraction = remember { MutableInteractionSource() }
    val cancelPressed by cancelInteraction.collectIsPressedAsState()
    val configuration = LocalConfiguration.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // In landscape the sheet is capped at the screen height in dp, so it does not stretch across
    // the long edge. In portrait the sheet's default width is kept.
    val sheetMaxWidth = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        configuration.screenHeightDp.dp
    } else {
        Dp.Unspecified
    }
    // The sheet itself is transparent and rectangular, with no drag handle. All the visible shape
    // comes from the rounded boxes inside it.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        sheetMaxWidth = sheetMaxWidth,
        shape = RectangleShape,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        scrimColor = scrim,
        dragHandle = null,
        contentWindowInsets = { bottomInsets },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 8.dp, bottom = bottomPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Clipping to the 14dp shape gives the backdrop, header and option rows the same
            // rounded corners.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
            ) {
                // The blurred backdrop fills the clipped box behind the rows, and is drawn only
                // when a backdrop was loaded.
                if (backdrop != null) {
                    BlurredReportBackdrop(backdrop, scrim, Modifier.matchParentSize())
                }
                Column(Modifier.fillMaxWidth()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(surface)
                            .padding(horizontal = 16.dp, vertical = 13.5.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            stringResource(R.string.no_sales_photo_filters),
                            color = headerColor,
                            fontSize = 13.sp,
                            letterSpacing = 0.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    // Each option is preceded by a divider. The divider's background uses the
                    // surface colour, so the area behind the thin line matches the rows.
                    listOf(
                        NoSalesFilter.WithPhoto to withPhoto,
                        NoSalesFilter.WithoutPhoto to withoutPhoto,
                    ).forEach { (filter, count) ->
                        HorizontalDivider(
                            modifier = Modifier.background(surface),
                            thickness = 0.3.dp,
                            color = dividerColor
                        )
                        // Choosing an option calls select first and then dismiss, so the sheet
                        // closes after every choice.
                        PhotoMenuAction(
                            filter = filter,
                            count = count,
                            color = actionColor,
                            size = textSize,
                            verticalPadding = spacing,
                            surface = surface,
                            pressedSurface = pressedSurface,
                            select = {
                                select(filter)
                                dismiss()
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The cancel button sits apart from the option group. Its colours depend only on the
            // theme, never on the backdrop. With indication set to null, the only press feedback
            // is the background swap driven by cancelInteraction.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 57.17.dp)
                    .clip(shape)
                    .background(if (cancelPressed) cancelPressedSurface else cancelSurface)
                    .clickable(interactionSource = cancelInteraction, indication = null, role = Role.Button, onClick = dismiss)
                    .padding(horizontal = 10.dp, vertical = spacing),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.cancel),
                    modifier = Modifier.offset(y = (-1).dp),
                    color = actionColor,
                    fontSize = textSize,
                    letterSpacing = 0.sp,
                    lineHeight = textSize * 1.18f,
                )
            }
        }
    }
}

/**
 * Draws one option row: an icon, a centred label and the count, on a surface that changes while
 * pressed.
 */
@Composable
private fun PhotoMenuAction(
    filter: NoSalesFilter,
    count: Int,
    color: Color,
    size: TextUnit,
    verticalPadding: Dp,
    surface: Color,
    pressedSurface: Color,
    select: () -> Unit,
) {
    // Only WithPhoto gets the reportIcons glyph. Any other filter gets the other glyph from
    // materialReportIcons.
    val withPhoto = filter == NoSalesFilter.WithPhoto
    // Each row has its own interaction source, so pressing one row darkens only that row.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 57.17.dp)
            .background(if (pressed) pressedSurface else surface)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = select)
            .padding(horizontal = 10.dp, vertical = verticalPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (withPhoto) "\uF3F5" else "\uF222",
            modifier = Modifier.clearAndSetSemantics { },
            color = color,
            fontSize = 22.sp,
            fontFamily = if (withPhoto) reportIcons else materialReportIcons,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.width(10.dp))
        // The label takes all the space between the icon and the count, and is centred within it.
        Text(
            stringResource(filter.label),
            Modifier.weight(1f).offset(y = (-1).dp),
            color = color,
            fontSize = size,
            letterSpacing = 0.sp,
            lineHeight = size * 1.18f,
            textAlign = TextAlign.Center,
        )
        Text(
            count.toString(),
            modifier = Modifier.offset(y = (-1).dp),
            color = color,
            fontSize = size,
            letterSpacing = 0.sp,
            lineHeight = size * 1.18f,
        )
    }
}

/**
 * Draws a 44dp square filter button with an icon, a raised background and an optional count badge.
 */
@Composable
fun ReportFilterButton(
    label: String,
    icon: Char,
    accent: Color,
    isActive: Boolean,
    count: Int,
    enabled: Boolean = true,
    select: () -> Unit,
) {
    val dark = artDarkTheme()
    val background = if (dark) Color(0xFF1C1C1E) else Color.White
    val inactive = if (dark) Color(0xFFAEAEB2) else Color(0x993C3C43)
    val shape = RoundedCornerShape(12.dp)
    // The description combines the label and the count. The selected state is exposed too, so
    // screen readers can tell which filter is active.
    val description = stringResource(R.string.no_sales_filter_count, label, count)

    Box(
        Modifier
            .size(44.dp)
            .semantics {
                contentDescription = description
                selected = isActive
            }
            .clickable(enabled = enabled, role = Role.Button, onClick = select),
        contentAlignment = Alignment.Center,
    ) {
        // The active state uses an accent gradient fading to 80% opacity. The inactive state is a
        // flat background, drawn as a two-stop gradient of the same colour so both cases use a
        // Brush.
        val brush = if (isActive) Brush.linearGradient(listOf(accent, accent.copy(0.8f))) else Brush.linearGradient(listOf(background, background))
        // The active shadow is tinted with the accent and spreads wider (10dp against 6dp).
        // Inactive shadows are black, stronger in dark theme.
        val shadow = if (isActive) accent.copy(0.3f) else if (dark) Color.Black.copy(0.30f) else Color.Black.copy(0.06f)
        Box(
            Modifier
                .matchParentSize()
                .dropShadow(
                    shape,
                    Shadow(
                        radius = if (isActive) 10.dp else 6.dp,
                        color = shadow,
                        offset = DpOffset(0.dp, 2.dp)
                    )
                )
                .background(brush, shape)
        )
        Text(
            icon.toString(),
            Modifier.clearAndSetSemantics { },
            color = if (isActive) Color.White else inactive,
            fontFamily = reportIcons,
            fontSize = 18.sp,
            lineHeight = 18.sp,
        )
        // The badge is shown only for counts above zero. Its minimum size is 18dp and horizontal
        // padding widens it for more digits. It is shifted 2dp past the top-right corner and turns
        // translucent white when the button is active.
        if (count > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 2.dp, y = (-2).dp)
                    .sizeIn(minWidth = 18.dp, minHeight = 18.dp)
                    .background(if (isActive) Color.White.copy(0.3f) else accent, RoundedCornerShape(9.dp))
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(count.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 12.sp)
            }
        }
    }
}
