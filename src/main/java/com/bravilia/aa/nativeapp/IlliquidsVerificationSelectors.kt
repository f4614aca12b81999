/*
 * Builds Compose pickers for verification answers, each shown as a tile that opens a bottom sheet
 * of choices and reports the picked choice's integer value back to its caller. The fixed choice
 * tables map each integer to a title, glyph, color and description. VerificationSelector matches
 * the selected value against its table and uses fallbacks when nothing matches. On a tap it
 * captures a backdrop in a coroutine, shows the sheet over it, and closes the sheet before
 * forwarding a row's value. The Illiquids wrappers write selections into the session model through
 * editIlliquidsFields, while the Verification wrappers take plain callbacks.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Shared by the quarantine heading and all three quarantine choices, so the quarantine tile shows
 * the same glyph whether or not an answer is picked.
 */
private const val quarantineGlyph = '\uf402'

/**
 * Row order in the sheet follows this list, so value 0 is listed last even though it is the lowest
 * value; the showcase handler in IlliquidsVerificationSelectors treats 0 specially.
 */
private val showcaseChoices = listOf(
    VerificationChoice(value = 1, title = R.string.verification_visible, glyph = '\uf424', color = Color(0xFF34C759), description = R.string.verification_visible_detail),
    VerificationChoice(value = 2, title = R.string.verification_mixed, glyph = '\uf8e7', color = Color(0xFF007AFF), description = R.string.verification_mixed_detail),
    VerificationChoice(value = 3, title = R.string.verification_hidden, glyph = '\uf662', color = Color(0xFFFF9500), description = R.string.verification_hidden_detail),
    VerificationChoice(value = 0, title = R.string.verification_absent, glyph = '\uf405', color = Color(0xFFFF3B30), description = R.string.verification_absent_detail)
)

/**
 * VerificationChoiceList finds the value 1 row by its title resource and swaps its description for
 * the current price when a price is supplied.
 */
private val priceTagChoices = listOf(
    VerificationChoice(value = 1, title = R.string.verification_correct_tag, glyph = '\uf3fe', color = Color(0xFF34C759), description = R.string.verification_correct_tag_detail),
    VerificationChoice(value = 0, title = R.string.verification_incorrect_tag, glyph = '\uf405', color = Color(0xFFFF3B30), description = R.string.verification_incorrect_tag_detail)
)

/**
 * The first two rows set alternateSheetColor, so their sheet icons use that color while the tile
 * still uses color; the value -1 row has none and uses color in both places.
 */
private val availabilityChoices = listOf(
    VerificationChoice(value = 1, title = R.string.illiquids_availability_present, glyph = '\uf5c4', color = Color(0xFF34C759), description = R.string.verification_available_detail, alternateSheetColor = Color(0xFF007AFF)),
    VerificationChoice(value = 0, title = R.string.verification_absent, glyph = '\uf5c0', color = Color(0xFFFF3B30), description = R.string.verification_unavailable_detail, alternateSheetColor = Color(0xFF007AFF)),
    VerificationChoice(value = -1, title = R.string.illiquids_availability_quantity, glyph = '\uf728', color = Color(0xFF007AFF), description = R.string.verification_enter_count_detail)
)

/**
 * Also passed as defaultColor, so the quarantine tile keeps its active styling even when the value
 * matches no choice.
 */
private val quarantineColor = Color(0xFF007AFF)

/**
 * Values 1 to 3 all share one description; any other value, such as 0 or an unknown one, finds no
 * match and the tile shows the auto title instead.
 */
private val quarantineChoices = listOf(
    VerificationChoice(value = 1, title = R.string.illiquids_quarantine_two, glyph = quarantineGlyph, color = quarantineColor, description = R.string.illiquids_quarantine_detail),
    VerificationChoice(value = 2, title = R.string.illiquids_quarantine_four, glyph = quarantineGlyph, color = quarantineColor, description = R.string.illiquids_quarantine_detail),
    VerificationChoice(value = 3, title = R.string.illiquids_quarantine_five, glyph = quarantineGlyph, color = quarantineColor, description = R.string.illiquids_quarantine_detail)
)

/**
 * Unlike the other selectors this one passes defaultColor and defaultTitle, so an unmatched value
 * still draws a colored tile labelled with the auto title rather than the idle style.
 */
@Composable
fun IlliquidsQuarantine(value: Int, enabled: Boolean, select: (Int) -> Unit) {
    VerificationSelector(
        modifier = Modifier.fillMaxWidth(),
        heading = R.string.illiquids_quarantine,
        glyph = quarantineGlyph,
        choices = quarantineChoices,
        selected = value,
        enabled = enabled,
        select = select,
        defaultTitle = R.string.illiquids_quarantine_auto,
        defaultColor = quarantineColor
    )
}

/**
 * Reads the current answers from the editor and writes each pick back through
 * model.editIlliquidsFields as a copy of the current fields; the picks are never stored here.
 */
@Composable
fun IlliquidsVerificationSelectors(editor: IlliquidsEditor, enabled: Boolean, model: SessionViewModel) {
    VerificationStatusSelectors(
        showcase = editor.showcase,
        priceTag = editor.priceTag,
        enabled = enabled,
        selectShowcase = { value ->
            model.editIlliquidsFields {
                // Any showcase answer other than "absent" clears the availability answer.
                if (value == 0) {
                    // Choosing 0 leaves availabilityChoice and availability as they were; choosing
                    // 2, for example, gives showcase = 2, availabilityChoice = null and
                    // availability = "".
                    it.copy(showcase = value)
                } else {
                    it.copy(showcase = value, availabilityChoice = null, availability = "")
                }
            }
        },
        selectPriceTag = { value -> model.editIlliquidsFields { it.copy(priceTag = value) } }
    )
}

/**
 * Both selectors get weight 1f, so after the 8dp gap they split the row width equally.
 * currentPrice reaches only the price tag selector, and only that selector's sheet can show it.
 */
@Composable
fun VerificationStatusSelectors(
    showcase: Int?,
    priceTag: Int?,
    enabled: Boolean,
    selectShowcase: (Int) -> Unit,
    selectPriceTag: (Int) -> Unit,
    currentPrice: Double? = null
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        VerificationSelector(
            modifier = Modifier.weight(1f),
            heading = R.string.verification_showcase,
            glyph = '\uf424',
            choices = showcaseChoices,
            selected = showcase,
            enabled = enabled,
            select = selectShowcase
        )
        VerificationSelector(
            modifier = Modifier.weight(1f),
            heading = R.string.verification_price_tag,
            glyph = '\uf48d',
            choices = priceTagChoices,
            selected = priceTag,
            enabled = enabled,
            select = selectPriceTag,
            currentPrice = currentPrice
        )
    }
}

/**
 * The stored availabilityChoice is the raw row value, including -1 for the quantity row; this
 * handler never changes the availability text.
 */
@Composable
fun IlliquidsAvailabilitySelector(editor: IlliquidsEditor, enabled: Boolean, model: SessionViewModel) {
    VerificationAvailabilitySelector(
        selected = editor.availabilityChoice,
        enabled = enabled,
        select = { choice -> model.editIlliquidsFields { it.copy(availabilityChoice = choice) } }
    )
}

@Composable
fun VerificationAvailabilitySelector(selected: Int?, enabled: Boolean, select: (Int) -> Unit) {
    VerificationSelector(
        modifier = Modifier.fillMaxWidth(),
        heading = R.string.verification_availability,
        glyph = '\uf3f7',
        choices = availabilityChoices,
        selected = selected,
        enabled = enabled,
        select = select
    )
}

/**
 * A static banner with no state or callbacks. Only its colors and background alpha depend on the
 * theme: 0.15 in dark and 0.08 in light.
 */
@Composable
fun VerificationAvailabilityHint() {
    val darkTheme = artDarkTheme()
    val orange = Color(0xFFF97316)
    val deepOrange = Color(0xFFEA580C)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                orange.copy(alpha = if (darkTheme) 0.15f else 0.08f),
                RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(28.dp).background(
                Brush.linearGradient(listOf(orange, deepOrange)),
                RoundedCornerShape(8.dp)
            ),
            contentAlignment = Alignment.Center
        ) {
            ReportGlyph('\uf658', Color.White, size = 15)
        }
        Text(
            stringResource(R.string.illiquids_availability_hint),
            color = if (darkTheme) Color(0xFFFDBA74) else deepOrange,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = storefrontFont,
            lineHeight = 17.sp
        )
    }
}

/**
 * Keeps three pieces of remembered state per selector. A tap sets snapshotting, which disables the
 * tile; a coroutine then captures the backdrop, shows the sheet and clears snapshotting.
 * closeSheet hides the sheet and drops the backdrop, so every opening captures a new one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VerificationSelector(
    modifier: Modifier,
    heading: Int,
    glyph: Char,
    choices: List<VerificationChoice>,
    selected: Int?,
    enabled: Boolean,
    select: (Int) -> Unit,
    currentPrice: Double? = null,
    defaultTitle: Int = R.string.illiquids_choose_value,
    defaultColor: Color? = null
) {
    val darkTheme = artDarkTheme()
    val headingText = stringResource(heading)
    // The first matching value wins. A null or unknown selected value leaves this null, so the
    // tile falls back to defaultTitle, the heading glyph and defaultColor; a null defaultColor
    // gives the idle style.
    val selectedChoice = choices.firstOrNull { it.value == selected }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var sheetVisible by remember { mutableStateOf(false) }
    var snapshotting by remember { mutableStateOf(false) }
    var backdrop by remember { mutableStateOf<ReportBackdrop?>(null) }
    // Remembered without keys, which is enough because the lambda only writes delegated state and
    // never captures changing parameters.
    val closeSheet: () -> Unit = remember {
        {
            sheetVisible = false
            backdrop = null
        }
    }
    IlliquidsVerificationTile(
        modifier = modifier,
        label = headingText,
        value = stringResource(selectedChoice?.title ?: defaultTitle),
        glyph = selectedChoice?.glyph ?: glyph,
        arrow = '\uf5d5',
        activeColor = selectedChoice?.color ?: defaultColor,
        idleColor = Color(0xFF8E8E93),
        enabled = enabled && !snapshotting,
        open = {
            snapshotting = true
            scope.launch {
                // The backdrop is set before sheetVisible, so the sheet's first composition
                // already has it and picks the translucent surface. snapshotting is cleared only
                // after the capture, so repeated taps during the capture cannot start a second
                // one.
                backdrop = captureReportBackdrop(context)
                sheetVisible = true
                snapshotting = false
            }
        }
    )
    if (sheetVisible) {
        val sheetShape = RoundedCornerShape(14.dp)
        // In dark theme the scrim has a higher alpha byte than in light theme; the same color also
        // goes to BlurredReportBackdrop.
        val scrimColor = Color(if (darkTheme) 0x7A000000 else 0x33000000)
        // Copied to a local val because a delegated var cannot be smart-cast; the null checks
        // below and the let further down rely on this copy.
        val sheetBackdrop = backdrop
        // With no backdrop the surface is opaque. With a backdrop it uses a partly transparent
        // alpha byte, so the blurred image shows through the choice list.
        val surface = when {
            sheetBackdrop == null && darkTheme -> Color(0xFF292929)
            sheetBackdrop == null -> Color(0xFFFCFCFC)
            darkTheme -> Color(0xBE292929)
            else -> Color(0xC8FCFCFC)
        }
        // The sheet itself is transparent, rectangular and has no drag handle or gestures. The
        // rounded boxes inside draw the visible shapes, and every way of closing runs closeSheet.
        ModalBottomSheet(
            onDismissRequest = closeSheet,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            sheetGesturesEnabled = false,
            shape = RectangleShape,
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            scrimColor = scrimColor,
            dragHandle = null
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth().clip(sheetShape),
                    contentAlignment = Alignment.TopStart
                ) {
                    // matchParentSize sizes the backdrop to the choice list, so the backdrop never
                    // sets the height of this box.
                    sheetBackdrop?.let { BlurredReportBackdrop(it, scrimColor, Modifier.matchParentSize()) }
                    // The sheet is closed before select runs, so a caller that changes state in
                    // select sees the sheet already hidden. The lambda is re-created when select
                    // changes, so it never calls an old callback.
                    val selectAndClose: (Int) -> Unit = remember(select) {
                        { value ->
                            closeSheet()
                            select(value)
                        }
                    }
                    VerificationChoiceList(headingText, choices, currentPrice, surface, darkTheme, selectAndClose)
                }
                // Cancel sits in its own rounded box below the list. Its 57dp minimum height
                // matches the choice rows, and like the scrim it only runs closeSheet without
                // selecting anything.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 57.dp)
                        .clip(sheetShape)
                        .background(if (darkTheme) Color(0xFF2C2C2C) else Color.White)
                        .clickable(role = Role.Button, onClick = closeSheet),
                    contentAlignment = Alignment.Center
                ) {
                    Text(stringResource(R.string.verification_cancel), color = Color(0xFFFF3B30), fontSize = 20.sp)
                }
            }
        }
    }
}

@Composable
private fun VerificationChoiceList(
    label: String,
    choices: List<VerificationChoice>,
    currentPrice: Double?,
    surface: Color,
    dark: Boolean,
    select: (Int) -> Unit
) {
    // Text and divider colors are picked per theme here, once for the whole list, so every row
    // shares them.
    val titleColor = if (dark) Color.White else Color(0xFF1C1C1E)
    val secondaryText = Color(if (dark) 0x8AFFFFFF else 0xFF8E8E93)
    val rowBorder = Color(if (dark) 0xD57D7D7D else 0xD4C9C9C9)
    // The list is capped at 75% of the screen height and scrolls past that; for example, an 800dp
    // screen gives a 600dp cap.
    Column(
        Modifier.fillMaxWidth().background(surface)
            .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.75f).dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Marked as a heading for accessibility services; the text is the selector's heading,
        // centred above the rows.
        Text(
            label,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(14.dp).semantics { heading() },
            color = Color(if (dark) 0x96F1F1F1 else 0x851D1D1D),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        // A divider comes before every row, including the first, so the heading is always set off
        // from the first choice.
        choices.forEach { choice ->
            HorizontalDivider(thickness = 0.3.dp, color = rowBorder)
            // alternateSheetColor changes only the icon in the sheet; the tile keeps using
            // choice.color.
            val iconColor = choice.alternateSheetColor ?: choice.color
            // The match is by title resource, not by value, so only the correct-tag row changes.
            // The price is formatted with Double.toString, so 12.0 appears as "12.0".
            val description = if (currentPrice != null && choice.title == R.string.verification_correct_tag) {
                stringResource(R.string.verification_current_price, currentPrice.toString())
            } else {
                stringResource(choice.description)
            }
            // Tapping anywhere in the row passes choice.value to select, which closes the sheet
            // before forwarding the value.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 57.dp)
                    .clickable(role = Role.Button) { select(choice.value) }
                    .padding(horizontal = 22.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(34.dp)
                        .background(iconColor.copy(alpha = if (dark) 0.15f else 0.1f), RoundedCornerShape(9.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    ReportGlyph(choice.glyph, color = iconColor, size = 18)
                }
                Column(Modifier.weight(1f)) {
                    Text(stringResource(choice.title), color = titleColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(description, color = secondaryText, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Draws the tile shared by all selectors; a null activeColor gives the flat idle style, and any
 * non-null color gives a gradient, shadow and highlight. The tile is 100dp tall, and enabled only
 * gates the click.
 */
@Composable
fun IlliquidsVerificationTile(
    modifier: Modifier,
    label: String,
    value: String,
    glyph: Char,
    arrow: Char,
    activeColor: Color?,
    idleColor: Color,
    enabled: Boolean,
    open: () -> Unit
) {
    val darkTheme = artDarkTheme()
    val headingColor = if (darkTheme) Color.White else Color(0xFF1C1C1E)
    // Label color depends first on whether the tile is active, and only then on the theme, because
    // active tiles always sit on a colored gradient.
    val choiceColor = if (activeColor != null) Color.White.copy(alpha = 0.75f) else if (darkTheme) Color.White.copy(alpha = 0.54f) else Color(0xFF6C6C70)
    val inactiveBackground = Color(if (darkTheme) 0xFF2C2C2E else 0xFFF2F2F7)
    val shape = RoundedCornerShape(20.dp)
    // top darkens activeColor by 18% toward black in dark theme and leaves it unchanged in light
    // theme. bottom darkens top by a further 18%, so the gradient always runs to a darker end.
    val top = activeColor?.let { lerp(it, Color.Black, if (darkTheme) 0.18f else 0f) }
    val bottom = activeColor?.let { lerp(top ?: it, Color.Black, 0.18f) }
    Box(
        modifier = modifier
            .height(100.dp)
            .then(
                if (activeColor != null) {
                    // The shadow is applied before clip, because once clipped a shadow drawn
                    // outside the shape would be cut away.
                    Modifier.dropShadow(
                        shape,
                        Shadow(18.dp, activeColor.copy(alpha = if (darkTheme) 0.24f else 0.32f), offset = DpOffset(0.dp, 6.dp))
                    )
                } else {
                    Modifier
                }
            )
            .clip(shape)
            .then(
                if (activeColor == null) {
                    Modifier.background(inactiveBackground)
                } else {
                    // A thin translucent white border outlines the active gradient; it is drawn
                    // inside the clipped shape.
                    Modifier.background(Brush.linearGradient(listOf(top ?: activeColor, bottom ?: activeColor))).border(
                        0.5.dp,
                        Color.White.copy(alpha = if (darkTheme) 0.1f else 0.25f),
                        shape
                    )
                }
            )
            .clickable(enabled = enabled, role = Role.Button, onClick = open)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.TopStart
    ) {
        if (activeColor != null) {
            // A soft radial highlight is pushed 20dp past the top-left corner, and the clip trims
            // it to a quarter-glow in the corner.
            Box(
                Modifier.align(Alignment.TopStart).offset((-20).dp, (-20).dp).size(80.dp).background(
                    Brush.radialGradient(listOf(Color.White.copy(alpha = 0.16f), Color.Transparent)),
                    CircleShape
                )
            )
        }
        // Large faded copy of the glyph in the bottom-right corner.
        ReportGlyph(
            symbol = glyph,
            color = (if (activeColor != null || darkTheme) Color.White else Color.Black).copy(alpha = if (activeColor != null) 0.12f else 0.05f),
            size = 74,
            modifier = Modifier.align(Alignment.BottomEnd).offset(10.dp, 10.dp)
        )
        // SpaceBetween keeps the icon row at the top and the label and value at the bottom of the
        // fixed 100dp height.
        Column(
            Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                val iconBackground = when {
                    activeColor != null -> Color.White.copy(alpha = 0.22f)
                    darkTheme -> Color(0xFF3A3A3C)
                    else -> Color.White
                }
                Box(
                    Modifier.size(38.dp).background(iconBackground, RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The idle tile uses idleColor for its icon; an active tile uses white on a
                    // translucent white square instead.
                    ReportGlyph(glyph, color = if (activeColor == null) idleColor else Color.White, size = 19)
                }
                ReportGlyph(arrow, color = if (activeColor == null) Color(0xFF9E9EA3) else Color.White.copy(alpha = 0.55f), size = 13)
            }
            Column {
                // Only the displayed label is uppercased; the contentDescription set above keeps
                // the label as given.
                Text(
                    label.uppercase(),
                    color = choiceColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.6.sp,
                    lineHeight = 12.sp
                )
                // The value is kept to one line with an ellipsis, so a long choice title cannot
                // grow past the tile's fixed height.
                Text(
                    value,
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (activeColor != null) Color.White else headingColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.2.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
