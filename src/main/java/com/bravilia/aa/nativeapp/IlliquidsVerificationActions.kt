/*
 * Renders two side-by-side tiles: one sets a digit-only request, the other an exclusion day. Each
 * tile writes its result back through SessionViewModel.editIlliquidsFields. Each tile keeps its
 * own saveable open flags. The request tile opens an alert with a digit-only field, while the
 * exclusion tile opens a bottom sheet of fixed month offsets that can hand off to a custom date
 * sheet. Days travel as year-month-day strings built by calendarDay from a cloned Calendar and are
 * shown through shortDate. Every picker calls its select callback before clearing its own flag, so
 * the value is passed on as the sheet closes.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale

/**
 * Both tiles get weight 1f, so they split the row width evenly after the 8 dp gap. Each callback
 * copies the illiquids fields with one property replaced, so the other property is kept as it was.
 */
@Composable
fun IlliquidsVerificationActions(
    editor: IlliquidsEditor,
    enabled: Boolean,
    model: SessionViewModel,
) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    VerificationRequestAction(
        Modifier.weight(1f),
        editor.request,
        enabled,
    ) { request -> model.editIlliquidsFields { it.copy(request = request) } }
    VerificationExclusionAction(
        Modifier.weight(1f),
        editor.exclusion,
        enabled,
    ) { day -> model.editIlliquidsFields { it.copy(exclusion = day) } }
}

@Composable
fun VerificationExclusionAction(
    modifier: Modifier,
    value: String,
    enabled: Boolean,
    select: (String) -> Unit,
) {
    // rememberSaveable keeps both flags across configuration changes, so an open sheet reopens
    // after rotation. The custom path clears showQuickChoices before setting showCustom, so moving
    // from one sheet to the other never leaves both open.
    var showQuickChoices by rememberSaveable { mutableStateOf(false) }
    var showCustom by rememberSaveable { mutableStateOf(false) }
    val none = stringResource(R.string.illiquids_no_action_value)
    val violet = Color(0xFF8B5CF6)
    // A value that fails isIlliquidsDay is treated as no exclusion. The tile then shows the none
    // text with no active color, and the quick sheet hides its clear button.
    val day = value.takeIf { it.isIlliquidsDay() }
    IlliquidsVerificationTile(
        modifier = modifier,
        label = stringResource(R.string.illiquids_exclude_action),
        value = day?.let {
            stringResource(R.string.illiquids_exclude_until, shortDate(it))
        } ?: none,
        glyph = '\uf5b1',
        arrow = '\uf3d3',
        activeColor = if (day != null) violet else null,
        idleColor = violet,
        enabled = enabled,
        open = { showQuickChoices = true },
    )
    // The sheet forwards the chosen day to the caller first and only then hides itself. The custom
    // path skips select entirely and just swaps which sheet is shown.
    if (showQuickChoices) {
        IlliquidsExclusionSheet(
            active = day != null,
            close = { showQuickChoices = false },
            custom = {
                showQuickChoices = false
                showCustom = true
            },
            select = {
                select(it)
                showQuickChoices = false
            },
        )
    }
    if (showCustom) {
        val dark = artDarkTheme()
        // This remember leaves composition whenever showCustom turns false. Each opening of the
        // custom sheet therefore gets a fresh Calendar and measures today from that moment.
        val calendar = remember { Calendar.getInstance() }
        val today = calendarDay(calendar)
        // The allowed range runs from today up to 3650 days ahead, both computed from the same
        // Calendar instance.
        val maximum = calendarDay(calendar, Calendar.DAY_OF_MONTH, 3650)
        // With no valid stored day, the picker starts one week from today; otherwise it opens on
        // the current exclusion.
        val initial = day ?: calendarDay(
            calendar,
            Calendar.DAY_OF_MONTH,
            7,
        )
        // select forwards the picked day and then closes only this sheet, because the quick sheet
        // was already closed on the way here.
        CulinaryDateSheet(
            selectedDay = initial,
            background = if (dark) Color(0xFF1C1C1E) else Color.White,
            foreground = if (dark) Color.White else Color(0xFF1C1C1E),
            accent = Color(0xFF007AFF),
            minimum = today,
            maximum = maximum,
            doneText = R.string.cancel,
            close = { showCustom = false },
            select = {
                select(it)
                showCustom = false
            },
        )
    }
}

@Composable
fun VerificationRequestAction(
    modifier: Modifier,
    request: String,
    enabled: Boolean,
    select: (String) -> Unit,
) {
    // Saveable, so the alert survives rotation while open.
    var shown by rememberSaveable { mutableStateOf(false) }
    val label = stringResource(R.string.no_sales_filter_request)
    val orange = Color(0xFFF97316)
    // Blank text, including whitespace only, counts as no request and shows the no-action text.
    val active = request.isNotBlank()
    IlliquidsVerificationTile(
        modifier = modifier,
        label = label,
        value = active.takeIf { it }?.let {
            stringResource(R.string.illiquids_request_value, request)
        } ?: stringResource(R.string.illiquids_no_action_value),
        glyph = '\uf5c1',
        arrow = '\uf3d3',
        activeColor = if (active) orange else null,
        idleColor = orange,
        enabled = enabled,
        open = { shown = true },
    )
    // Returning early keeps the draft state and the alert out of composition while closed. Because
    // the rememberSaveable below is then dropped, each opening starts a new draft from the current
    // request.
    if (!shown) return
    // Keying on request also resets the draft if the stored request changes while the alert is
    // open. The initial selection spans the whole text, so the first digit typed replaces the old
    // value rather than appending to it.
    var draft by rememberSaveable(request, stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(request, TextRange(0, request.length)))
    }
    val dark = artDarkTheme()
    val accent = Color(if (dark) 0xFF0A84FF else 0xFF007AFF)
    // Remembered so the same requester attached to the field is the one that LaunchedEffect later
    // asks for focus.
    val focus = remember { FocusRequester() }
    val description = stringResource(R.string.illiquids_request_amount)
    CulinaryAlertPanel(dark = dark, dismiss = { shown = false }) { ink, divider ->
        CulinaryAlertText(
            label,
            ink,
            17,
            22,
            0.0,
            modifier = Modifier.padding(top = 18.dp),
            weight = FontWeight.SemiBold,
        )
        // An edit that breaks the filter is dropped without touching draft, so the field keeps its
        // previous text and selection. A pasted "12a" is refused whole rather than trimmed to
        // "12".
        BasicTextField(
            value = draft,
            onValueChange = { candidate ->
                // Only plain ASCII digits, at most 19 of them
                if (candidate.text.length <= 19 && candidate.text.all { it in '0'..'9' }) draft = candidate
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp)
                .background(
                    if (dark) Color(0xFF1C1C1E) else Color.White,
                    RoundedCornerShape(12.dp),
                )
                .focusRequester(focus)
                .semantics { contentDescription = description },
            textStyle = TextStyle(color = ink, fontSize = 17.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            cursorBrush = SolidColor(accent),
        ) { field ->
            Box(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                // The placeholder is drawn first and field() after it, so the cursor sits on top
                // inside the same padded box. The placeholder disappears once any digit is typed.
                if (draft.text.isEmpty()) {
                    Text(description, color = Color(0xFF8E8E93), fontSize = 17.sp)
                }
                field()
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = divider)
        // IntrinsicSize.Min makes the row as tall as its taller button, so the VerticalDivider's
        // fillMaxHeight matches that height instead of being unbounded.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Box(Modifier.weight(1f)) {
                CulinaryAlertAction(R.string.cancel, accent, true) { shown = false }
            }
            VerticalDivider(Modifier.fillMaxHeight(), thickness = 0.5.dp, color = divider)
            Box(Modifier.weight(1f)) {
                // Done is enabled for an empty draft or for text that fits a Long. The 19-digit
                // cap still admits values past Long's range: 9999999999999999999 exceeds
                // 9223372036854775807, so toLongOrNull returns null and Done stays disabled.
                CulinaryAlertAction(
                    R.string.culinary_date_done,
                    accent,
                    draft.text.isEmpty() || draft.text.toLongOrNull() != null,
                ) {
                    // The raw text is passed rather than a parsed number, so leading zeros such as
                    // "007" are kept as typed. An empty draft stores empty text, which the tile
                    // then reads as no request.
                    select(draft.text)
                    shown = false
                }
            }
        }
        // Runs once when the panel enters composition, after the focusRequester modifier is
        // attached, so the keyboard opens on the field straight away.
        LaunchedEffect(focus) { focus.requestFocus() }
    }
}

/**
 * Offers exclusion lengths of 1, 3, 6, 10 and 12 months from now as tappable cards, plus a row
 * that hands off to the custom date picker. Each card calls select with its precomputed day
 * string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun IlliquidsExclusionSheet(
    active: Boolean,
    close: () -> Unit,
    custom: () -> Unit,
    select: (String) -> Unit,
) {
    val dark = artDarkTheme()
    val calendar = remember { Calendar.getInstance() }
    // Keyed on the remembered Calendar, so the five offsets are computed once per sheet opening
    // rather than on every recomposition. The dates stay fixed while the sheet is open.
    val choices = remember(calendar) {
        listOf(1, 3, 6, 10, 12).map { months -> months to calendarDay(calendar, Calendar.MONTH, months) }
    }
    val textColor = if (dark) Color.White else Color(0xFF1C1C1E)
    val background = if (dark) Color(0xFF1C1C1E) else Color.White
    val shape = RoundedCornerShape(20.dp)
    // The sheet's own container is transparent, its drag handle removed and its insets zeroed.
    // Only the rounded, shadowed Column below shows as the panel.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.Transparent,
        scrimColor = Color.Black.copy(0.54f),
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // Modifier order matters here. The outer padding leaves room for the shadow, and
        // dropShadow comes before clip so the shadow is not cut off. clip precedes background so
        // the fill is rounded, and the final padding applies inside the scrolling area.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp)
                .dropShadow(
                    shape,
                    Shadow(
                        radius = 12.dp,
                        color = Color.Black.copy(if (dark) 0.50f else 0.15f),
                        offset = DpOffset(0.dp, 8.dp),
                    ),
                )
                .clip(shape)
                .background(background)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A drawn bar stands in for the removed drag handle; it has no drag behavior of its
            // own.
            Box(
                Modifier
                    .size(width = 42.dp, height = 4.dp)
                    .background(
                        Color(if (dark) 0xFF3A3A3C else 0xFFD1D1D6),
                        RoundedCornerShape(2.dp),
                    ),
            )
            Text(
                stringResource(R.string.illiquids_exclusion_title),
                Modifier.padding(vertical = 12.dp),
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
            )
            // chunked(4) splits the five choices into a row of four and a row of one. The Spacer
            // goes only between rows, never above the first.
            choices.chunked(4).forEachIndexed { index, row ->
                if (index > 0) {
                    Spacer(Modifier.height(8.dp))
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    row.forEach { (months, date) ->
                        val label = if (months == 12) {
                            stringResource(R.string.illiquids_exclude_year)
                        } else {
                            stringResource(R.string.illiquids_exclude_months, months)
                        }
                        // Months 1, 3 and 6 each get their own gradient pair, and every other
                        // value, here 10 and 12, shares the else pair. Each pair gives the start
                        // and end colors for the current theme.
                        val gradient = when (months) {
                            1 -> if (dark) {
                                0xFF22C55E to 0xFF16A34A
                            } else {
                                0xFF34D399 to 0xFF10B981
                            }
                            3 -> if (dark) {
                                0xFFEAB308 to 0xFFCA8A04
                            } else {
                                0xFFFBBF24 to 0xFFEAB308
                            }
                            6 -> if (dark) {
                                0xFFF97316 to 0xFFEA580C
                            } else {
                                0xFFFB923C to 0xFFF97316
                            }
                            else -> if (dark) {
                                0xFFEF4444 to 0xFFDC2626
                            } else {
                                0xFFFB7185 to 0xFFF43F5E
                            }
                        }
                        val cardShape = RoundedCornerShape(12.dp)
                        // weight(1f) sets the width and aspectRatio(0.72f) derives the height, so
                        // a 72 dp wide card is 100 dp tall. padding comes last so the click area
                        // and its ripple cover the whole card.
                        Column(
                            Modifier
                                .weight(1f)
                                .aspectRatio(0.72f)
                                .dropShadow(
                                    cardShape,
                                    Shadow(
                                        radius = 5.dp,
                                        color = Color(gradient.first).copy(if (dark) 0.4f else 0.3f),
                                        offset = DpOffset(0.dp, 3.dp),
                                    ),
                                )
                                .clip(cardShape)
                                .background(
                                    Brush.linearGradient(
                                        listOf(Color(gradient.first), Color(gradient.second)),
                                    ),
                                )
                                .clickable(role = Role.Button) { select(date) }
                                .semantics { contentDescription = label }
                                .padding(horizontal = 6.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // autoSize steps the font down from 20 sp, to no smaller than 12 sp,
                            // until the one-line label fits the card width.
                            BasicText(
                                text = label,
                                modifier = Modifier.fillMaxWidth(),
                                style = TextStyle(
                                    color = Color.White,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontFamily = storefrontFont,
                                    textAlign = TextAlign.Center,
                                ),
                                maxLines = 1,
                                autoSize = TextAutoSize.StepBased(
                                    minFontSize = 12.sp,
                                    maxFontSize = 20.sp,
                                ),
                            )
                            Text(
                                stringResource(R.string.illiquids_exclude_before),
                                Modifier.padding(top = 5.dp),
                                color = Color.White.copy(0.70f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = storefrontFont,
                            )
                            // The date line uses the same step-based fitting, with a range of 10
                            // to 16 sp.
                            BasicText(
                                text = shortDate(date),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 3.dp),
                                style = TextStyle(
                                    color = Color.White.copy(0.95f),
                                    fontWeight = FontWeight.Bold,
                                    fontFamily = storefrontFont,
                                    textAlign = TextAlign.Center,
                                ),
                                maxLines = 1,
                                autoSize = TextAutoSize.StepBased(
                                    minFontSize = 10.sp,
                                    maxFontSize = 16.sp,
                                ),
                            )
                        }
                    }
                    // Pads short rows with weighted spacers, so the lone 12-month card keeps the
                    // same width as the cards above instead of filling its row. A full row adds
                    // none, since 4 - 4 is zero.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // Tapping this row calls custom, which closes this sheet and opens the date picker in
            // the caller.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(if (dark) 0xFF2C2C2E else 0xFFF2F2F7))
                    .clickable(role = Role.Button, onClick = custom)
                    .heightIn(min = 44.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReportGlyph(
                    '\uf5b0',
                    if (dark) Color.White.copy(0.70f) else Color(0xFF4B5563),
                    16,
                )
                Text(
                    stringResource(R.string.illiquids_exclude_custom),
                    color = if (dark) Color.White.copy(0.70f) else Color(0xFF4B5563),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                )
            }
            // Shown only when a valid exclusion exists. It passes an empty string through select,
            // which the caller stores as the exclusion before closing the sheet.
            if (active) {
                TextButton({ select("") }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cancel)) }
            }
            // Dismisses without calling select, leaving the stored exclusion unchanged.
            TextButton(
                close,
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
            ) {
                Text(
                    stringResource(R.string.cancel),
                    color = Color(if (dark) 0xFFFF453A else 0xFFFF3B30),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                )
            }
        }
    }
}

/**
 * Reorders a year-month-day string by fixed positions: characters 8–9 give the day, 5–6 the month
 * and 2–3 the last two year digits. "YYYY-MM-DD" becomes "DD.MM.YY". Input shorter than 10
 * characters makes substring throw.
 */
private fun shortDate(day: String): String =
    "${day.substring(8, 10)}.${day.substring(5, 7)}.${day.substring(2, 4)}"

private fun calendarDay(origin: Calendar, field: Int = Calendar.DAY_OF_MONTH, amount: Int = 0): String {
    // Working on a clone leaves origin unchanged, so one remembered Calendar can yield several
    // offsets in turn.
    val copy = origin.clone() as Calendar
    // Calendar.add normalizes overflow. Adding a month to day 31 lands on the last day of a
    // shorter target month, and adding 3650 days can cross several years.
    copy.add(field, amount)
    // Calendar.MONTH is zero-based, hence the + 1. Locale.ROOT keeps the digits ASCII whatever the
    // device locale, which the fixed positions in shortDate depend on.
    return String.format(Locale.ROOT, "%04d-%02d-%02d", copy[Calendar.YEAR], copy[Calendar.MONTH] + 1, copy[Calendar.DAY_OF_MONTH])
}
