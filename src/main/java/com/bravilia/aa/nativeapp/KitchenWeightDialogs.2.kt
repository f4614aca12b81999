/*
 * Renders three kitchen views: a dialog for entering a new weight for a dish or acting on a
 * pending weight proposal, a bottom sheet listing a day's weight history, and an alert listing an
 * order's quantity changes. The caller supplies the state objects (editor, history), and each view
 * only reads them. User actions leave the views through SessionViewModel calls or a close
 * callback. The only state kept locally is the text typed into the weight field. Day strings are
 * compared with culinaryDay() to pick the accent or warning color, and kitchenDisplayDate turns
 * them into display text.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Shows one weight editor in a full-width dialog. When editor.change is null it lets the user type
 * and propose a new weight. Otherwise it shows the existing proposal, its proposer and its status,
 * with reject and approve buttons. While editor.sending is true, back press and taps outside
 * cannot dismiss the dialog, the field is disabled and a spinner replaces the buttons.
 */
@Composable
internal fun KitchenWeightDialog(
    day: String,
    period: KitchenPeriod,
    editor: KitchenWeightEditor,
    colors: KitchenColors,
    model: SessionViewModel,
) {
    // The typed text survives configuration changes and is keyed by editor.id, so opening a
    // different editor starts with an empty field instead of the previous dish's text.
    var value by rememberSaveable(editor.id) { mutableStateOf("") }
    val focus = LocalFocusManager.current
    val change = editor.change
    val closeLabel = stringResource(R.string.kitchen_close)
    // Only the current culinary day gets the accent color; any other day is shown in the warning
    // color.
    val accent = if (day == culinaryDay()) colors.accent else colors.warning
    // Remembering the method reference per model hands the same lambda instance to the dialog and
    // the close icon on every recomposition.
    val close = remember(model) { model::closeKitchenWeights }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            dismissOnBackPress = !editor.sending,
            dismissOnClickOutside = !editor.sending,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Inside Dialog content, LocalView is the dialog's own view, and its parent is the
        // DialogWindowProvider that exposes the dialog window.
        val platformView = LocalView.current
        // Match the dialog window's dim and system bar icons to the kitchen theme.
        SideEffect {
            // If the parent is not a DialogWindowProvider, the cast yields null and the window
            // keeps its default dim and bar icons.
            val window = (platformView.parent as? DialogWindowProvider)?.window
            if (window != null) {
                // Only the alpha of the barrier color is used, as the dim amount; its red, green
                // and blue values are ignored here.
                window.setDimAmount(colors.modalBarrier.alpha)
                val controller = WindowCompat.getInsetsController(window, platformView)
                // Dark icons are requested on light themes and light icons on dark themes, for
                // both the status bar and the navigation bar.
                controller.isAppearanceLightStatusBars = !colors.dark
                controller.isAppearanceLightNavigationBars = !colors.dark
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The panel is capped at 420dp wide and scrolls vertically, so its buttons remain
            // reachable on short screens or when the keyboard takes space.
            Column(
                Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .kitchenPanel(colors)
                    .verticalScroll(rememberScrollState())
                    .padding(18.7.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(
                            if (change == null) R.string.kitchen_weight_title
                            else R.string.kitchen_weight_proposal_title,
                        ),
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    KitchenIcon('\uf404', closeLabel, colors.accent, close, editor.sending, 20)
                }
                Text(
                    editor.dish.name,
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    stringResource(
                        R.string.kitchen_weight_history_dish,
                        kitchenDisplayDate(day),
                        period.hour,
                    ),
                    color = accent,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(14.dp))
                // With a pending proposal the "current" weight is the proposal's previous value,
                // not the dish's weightBase, which may already differ.
                val current = change?.previous ?: editor.dish.weightBase
                Text(
                    stringResource(R.string.kitchen_weight_current, kitchenWeightLabel(current)),
                    color = colors.ink,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(8.dp))
                if (change == null) {
                    val inputLabel = stringResource(R.string.kitchen_weight_input)
                    // An edit that would make the text longer than 16 characters is dropped
                    // entirely, not truncated: pasting 17 characters leaves the old value. The
                    // decimal keyboard is only a hint, and any characters typed are passed
                    // unchecked to submitKitchenWeight.
                    BasicTextField(
                        value = value,
                        onValueChange = { if (it.length <= 16) value = it },
                        enabled = !editor.sending,
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                0.5.dp,
                                (if (colors.dark) Color.White else Color.Black).copy(alpha = 0.20f),
                                RoundedCornerShape(5.dp),
                            )
                            .semantics {
                                contentDescription = inputLabel
                            },
                        textStyle = TextStyle(color = colors.ink, fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.accent),
                        decorationBox = { inner ->
                            Box(
                                Modifier.padding(12.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The placeholder is drawn only while the field is empty, and
                                // inner() comes after it so the cursor and text paint over it.
                                if (value.isEmpty()) {
                                    Text(
                                        inputLabel,
                                        color = Color(if (colors.dark) 0x4CEBEBF5 else 0x4C3C3C43),
                                        fontSize = 16.sp,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                } else {
                    Text(
                        stringResource(R.string.kitchen_weight_proposed, kitchenWeightLabel(change.proposed)),
                        color = colors.warning,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The proposer line is left out when the proposal has no proposer.
                    change.proposer?.let {
                        Text(
                            stringResource(R.string.kitchen_weight_proposer, it),
                            color = colors.secondary,
                            fontSize = 16.sp,
                        )
                    }
                    Text(
                        stringResource(change.status.title),
                        color = colors.secondary,
                        fontSize = 16.sp,
                    )
                }
                // The error is a string resource id and is shown in both modes, below the weight
                // details.
                editor.error?.let {
                    Text(
                        stringResource(it),
                        modifier = Modifier.padding(top = 10.dp),
                        color = colors.warning,
                        fontSize = 16.sp,
                    )
                }
                // Without editor.mutable, no buttons are shown and the dialog is read-only apart
                // from closing.
                if (editor.mutable) {
                    Spacer(Modifier.height(16.dp))
                    // Showing the spinner instead of the buttons while sending keeps a second
                    // submission from being started during the first.
                    if (editor.sending) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .size(22.dp),
                            color = colors.accent,
                            strokeWidth = 2.dp,
                        )
                    } else if (change == null) {
                        KitchenWeightButton(
                            R.string.kitchen_weight_propose,
                            colors,
                            Modifier.fillMaxWidth(),
                            minimumHeight = 51.dp,
                        ) {
                            // Focus is dropped from the field before submitting, so the keyboard
                            // does not stay attached while the request runs.
                            focus.clearFocus()
                            model.submitKitchenWeight(KitchenWeightAction.Propose, value)
                        }
                    } else {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            KitchenWeightButton(
                                R.string.kitchen_weight_reject,
                                colors,
                                Modifier.weight(1f),
                                filled = false,
                            ) {
                                focus.clearFocus()
                                // value is still passed here although no text field is shown in
                                // proposal mode, so it carries whatever the saveable state holds
                                // for this editor id.
                                model.submitKitchenWeight(KitchenWeightAction.Reject, value)
                            }
                            KitchenWeightButton(
                                R.string.kitchen_weight_approve,
                                colors,
                                Modifier.weight(1f),
                            ) {
                                focus.clearFocus()
                                model.submitKitchenWeight(KitchenWeightAction.Approve, value)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A rounded tap target with a 44dp default minimum height. A filled button has an accent
 * background with filledButtonText, and an unfilled one has a transparent background with accent
 * text and no border.
 */
@Composable
private fun KitchenWeightButton(
    title: Int,
    colors: KitchenColors,
    modifier: Modifier,
    filled: Boolean = true,
    minimumHeight: Dp = 44.dp,
    action: () -> Unit,
) {
    // The clip comes before the background and the click handler, so both the fill and the press
    // ripple follow the 12dp corners. Padding is applied after clickable, so the padded area is
    // part of the tap target.
    Box(
        modifier
            .heightIn(min = minimumHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(if (filled) colors.accent else Color.Transparent)
            .clickable(role = Role.Button, onClick = action)
            .padding(horizontal = 7.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(title),
            color = if (filled) colors.filledButtonText else colors.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shows a day's weight history in a bottom sheet that opens fully expanded, with no drag handle.
 * Window insets are zeroed on the sheet and navigation bar padding is applied to the content
 * column instead. The body is a list of rows, an error, a spinner or an empty message, chosen from
 * history.rows and history.error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun KitchenHistorySheet(
    day: String,
    history: KitchenWeightHistory,
    colors: KitchenColors,
    close: () -> Unit,
) {
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheet,
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        containerColor = colors.surface,
        scrimColor = colors.modalBarrier,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // The column always takes 65% of the sheet's available height, so the sheet does not
        // resize as rows load.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.65f).navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, end = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.kitchen_weight_history_day, kitchenDisplayDate(day)),
                    modifier = Modifier.weight(1f),
                    color = if (day == culinaryDay()) colors.accent else colors.warning,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                val label = stringResource(R.string.kitchen_close)
                // The close target is 60 by 52 dp, and a content description is set because the
                // glyph alone carries no label.
                Box(
                    Modifier
                        .size(width = 60.dp, height = 52.dp)
                        .semantics { contentDescription = label }
                        .clickable(role = Role.Button, onClick = close),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph('\uf404', colors.accent, 20)
                }
            }
            val rows = history.rows
            val error = history.error
            // A non-empty list wins even when an error is also set. Otherwise the error comes
            // first, then a spinner for null rows, then the empty message for an empty list.
            if (rows != null && rows.isNotEmpty()) {
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Rows are keyed by id so items keep their identity when the list changes;
                    // LazyColumn requires these keys to be unique.
                    items(rows, key = { it.id }) { row -> HistoryRow(row, colors) }
                }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    when {
                        error != null -> Text(
                            stringResource(error),
                            color = colors.ink,
                        )
                        rows == null -> CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = colors.accent,
                            strokeWidth = 2.dp,
                        )
                        else -> Text(
                            stringResource(R.string.kitchen_weight_history_empty),
                            color = colors.ink,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lists the quantity changes of one order inside CulinaryAlertPanel, which supplies the ink and
 * divider colors. The first row is shown as the initial quantity, and each later row as a change
 * with its resulting quantity, reason and actor. Unlike the history sheet, an error here takes
 * precedence over any rows.
 */
@Composable
internal fun KitchenOrderHistoryDialog(
    history: KitchenOrderHistory,
    colors: KitchenColors,
    close: () -> Unit,
) {
    CulinaryAlertPanel(colors.dark, close) { ink, divider ->
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                stringResource(R.string.kitchen_order_history),
                modifier = Modifier.padding(top = 16.dp),
                color = ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp,
            )
            val rows = history.rows
            val error = history.error
            // The branches run in order (error, loading, empty, list), and the null check
            // smart-casts rows to non-null for the later branches.
            when {
                error != null -> CulinaryAlertText(
                    stringResource(error),
                    ink,
                    13,
                    18,
                    0.0,
                    Modifier.padding(16.dp),
                )
                rows == null -> CircularProgressIndicator(
                    modifier = Modifier.padding(16.dp).size(18.dp),
                    color = colors.accent,
                    strokeWidth = 2.dp,
                )
                rows.isEmpty() -> CulinaryAlertText(
                    stringResource(R.string.kitchen_order_history_empty),
                    ink,
                    13,
                    18,
                    0.0,
                    Modifier.padding(16.dp),
                )
                else -> Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The order title is shown only when rows exist, above the first entry.
                    Text(
                        history.title,
                        color = ink,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    // Index 0 is treated as the initial quantity whatever its delta, so a delta on
                    // the first row is never shown.
                    rows.forEachIndexed { index, row ->
                        if (index == 0) {
                            Text(
                                stringResource(
                                    R.string.kitchen_order_history_initial,
                                    kitchenWeightLabel(row.quantity),
                                ),
                                modifier = Modifier.padding(top = 8.dp),
                                color = ink,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                            )
                        } else {
                            // Only a positive delta gets an explicit "+"; zero and negative values
                            // are shown exactly as kitchenWeightLabel renders them, and a null
                            // delta shows "—". For example, a delta with signum 1 and quantity q
                            // reads "+" then the delta's label, then "→", then q's label.
                            val delta = row.delta?.let {
                                "${if (it.signum() > 0) "+" else ""}${kitchenWeightLabel(it)}"
                            } ?: "—"
                            Text(
                                "$delta → ${kitchenWeightLabel(row.quantity)}",
                                modifier = Modifier.padding(top = 10.dp),
                                color = colors.preorder,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 18.sp,
                            )
                            Text(
                                "${row.reason} · ${row.actor}",
                                color = ink,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                            )
                        }
                        // The timestamp line is added for every row, the initial one included, and
                        // is left out whenever kitchenHistoryTime returns null.
                        kitchenHistoryTime(row.changedAt)?.let { changed ->
                            Text(
                                changed,
                                color = ink,
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                            )
                        }
                    }
                }
            }
            // The divider and close action appear in every state, including loading and error.
            HorizontalDivider(thickness = 0.5.dp, color = divider)
            CulinaryAlertAction(R.string.kitchen_close, colors.accent, true, close)
        }
    }
}

/**
 * Splits the day on '-', reverses the parts and joins them with '.', so "a-b-c" becomes "c.b.a". A
 * string without dashes is returned unchanged.
 */
private fun kitchenDisplayDate(day: String): String =
    day.split('-').asReversed().joinToString(".")
