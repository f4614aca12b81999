/*
 * Builds the bottom sheet that creates or edits a storefront directory entry, plus the small
 * action that opens it. The sheet splits an existing entry's name into a number and a name, holds
 * number, name and description as saveable state, and rebuilds StorefrontDirectoryDetails from
 * them on every recomposition. The primary button is enabled only while that result is non-null,
 * and it passes the result to save. The private field and button composables give the sheet its
 * shared styling.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.compose.ui.res.stringResource

/**
 * Accent shared by the create action's spinner and glyph and by every field's text cursor.
 */
private val directoryBlue = Color(0xFF3B82F6)

/**
 * A 44dp tap target whose label serves as its content description because the glyph carries no
 * text. While applying, a spinner replaces the glyph, but only enabled controls whether taps go
 * through.
 */
@Composable
fun StorefrontDirectoryCreateAction(
    enabled: Boolean,
    applying: Boolean,
    open: () -> Unit,
) {
    val label = stringResource(R.string.storefront_manage_new)
    Box(
        modifier = Modifier
            .size(44.dp)
            .semantics { contentDescription = label }
            .clickable(enabled = enabled, role = Role.Button, onClick = open),
        contentAlignment = Alignment.Center,
    ) {
        if (applying) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = directoryBlue,
                strokeWidth = 2.dp,
            )
        } else {
            ReportGlyph('\uf48a', directoryBlue, 24)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorefrontDirectorySheet(
    existing: StorefrontEntry?,
    colors: StorefrontColors,
    close: () -> Unit,
    initial: Pair<String, String>? = null,
    delete: (() -> Unit)? = null,
    save: (StorefrontDirectoryDetails) -> Unit,
) {
    // An entry that is absent is split as an empty name.
    val (foundNumber, namePart) = storefrontNameParts(existing?.name.orEmpty())
    // A number with no dash after it stays in the name, so it is not prefilled as the number too.
    val numberPart = foundNumber.takeIf { namePart != existing?.name.orEmpty().replace('_', '.').trim() }
    // The saved state resets when the entry id or initial changes. A non-null initial wins over
    // the split name, so initial ("3", "Shoes") prefills 3 and Shoes whatever the entry is called.
    var number by rememberSaveable(existing?.id, initial) { mutableStateOf(initial?.first ?: numberPart.orEmpty()) }
    var name by rememberSaveable(existing?.id, initial) { mutableStateOf(initial?.second ?: namePart) }
    // This is keyed only by the entry id, so a new initial value alone keeps the description the
    // user typed.
    var description by rememberSaveable(existing?.id) { mutableStateOf(existing?.description.orEmpty()) }
    // This is recomputed on each recomposition; null disables the create or save button below.
    val details = StorefrontDirectoryDetails.fromInput(number, name, description)
    val focus = remember { FocusRequester() }
    // Skipping the partial state makes the sheet open fully expanded in one step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val keyboard = LocalSoftwareKeyboardController.current
    // Window insets are zeroed here, so the Column's imePadding alone keeps the fields above the
    // keyboard.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
        containerColor = colors.listingSurface,
        scrimColor = Color.Black.copy(alpha = 0.54f),
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        val view = LocalView.current
        // Runs after every successful composition and sets the navigation bar icon style on the
        // sheet's own dialog window, light icons-off in light theme. If the view's parent is not a
        // DialogWindowProvider, nothing changes.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !colors.dark
            }
        }
        Column(
            Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 16.dp),
        ) {
            Text(
                stringResource(if (existing == null) R.string.storefront_manage_new else R.string.storefront_manage_edit),
                color = colors.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 25.sp,
                letterSpacing = 0.25.sp,
            )
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Underscores typed into the number or name are stored as dots.
                StorefrontDirectoryField(R.string.storefront_manage_number, R.string.storefront_manage_number_hint, number, colors, Modifier.width(96.dp), Modifier.focusRequester(focus), change = { number = it.replace('_', '.') })
                StorefrontDirectoryField(R.string.storefront_manage_name, R.string.storefront_manage_name_hint, name, colors, Modifier.weight(1f), change = { name = it.replace('_', '.') })
            }
            Text(stringResource(R.string.storefront_manage_required), color = colors.tertiary, fontSize = 11.sp, lineHeight = 16.sp, letterSpacing = 0.25.sp, modifier = Modifier.padding(top = 4.dp, bottom = 14.dp))
            // The description keeps underscores as typed. With two lines it becomes multi-line and
            // gets the default keyboard action instead of Next.
            StorefrontDirectoryField(R.string.storefront_manage_description, R.string.storefront_manage_description_hint, description, colors, Modifier.fillMaxWidth(), maxLines = 2, change = { description = it })
            Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                StorefrontDirectoryButton(stringResource(R.string.cancel), Modifier.weight(1f), colors, enabled = true, primary = false, click = close)
                // The delete button appears only when a delete callback is given. With weights 1,
                // 1 and 2, the save button then takes half the row; without delete it takes two
                // thirds.
                delete?.let { StorefrontDirectoryButton(stringResource(R.string.storefront_manage_delete), Modifier.weight(1f), colors, enabled = true, primary = false, click = it) }
                StorefrontDirectoryButton(
                    stringResource(if (existing == null) R.string.storefront_manage_create else R.string.storefront_manage_save),
                    Modifier.weight(2f),
                    colors,
                    details != null,
                    primary = true,
                ) {
                    // Checks details again rather than trusting the enabled flag, and hides the
                    // keyboard before handing the result to save.
                    details?.let {
                        keyboard?.hide()
                        save(it)
                    }
                }
            }
        }
        // Runs once per entry id after the composition that attaches the requester to the number
        // field, so focus lands there only when a new entry is being created.
        LaunchedEffect(existing?.id) { if (existing == null) focus.requestFocus() }
    }
}

/**
 * Draws a label above a BasicTextField with a custom decoration box. One line means single-line
 * input whose keyboard action moves focus on with Next, and the label is also the field's content
 * description.
 */
@Composable
private fun StorefrontDirectoryField(
    label: Int,
    placeholder: Int,
    value: String,
    colors: StorefrontColors,
    modifier: Modifier,
    fieldModifier: Modifier = Modifier,
    maxLines: Int = 1,
    change: (String) -> Unit,
) {
    val labelText = stringResource(label)
    val fill = if (colors.dark) Color.Black else Color.White
    // A translucent line color that contrasts with the black or white fill. Passed to border at
    // 0.dp, it draws a hairline one pixel wide.
    val line = Color(if (colors.dark) 0x33FFFFFF else 0x33000000)
    val shape = RoundedCornerShape(5.dp)
    val textStyle = TextStyle(
        color = colors.ink,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        fontFamily = storefrontFont,
    )
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            labelText,
            modifier = Modifier.padding(bottom = 6.dp),
            color = colors.secondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
            letterSpacing = 0.25.sp,
        )
        BasicTextField(
            value = value,
            onValueChange = change,
            modifier = fieldModifier.fillMaxWidth().semantics { contentDescription = labelText },
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(imeAction = if (maxLines == 1) ImeAction.Next else ImeAction.Default),
            singleLine = maxLines == 1,
            maxLines = maxLines,
            cursorBrush = SolidColor(directoryBlue),
        ) { field ->
            Box(
                Modifier.fillMaxWidth().heightIn(min = 47.dp).background(fill, shape).border(0.dp, line, shape).padding(12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn only while the value is empty, and it sits under the
                // inner field in the same box, using the same text style so the two line up.
                if (value.isEmpty()) Text(stringResource(placeholder), color = colors.tertiary, style = textStyle)
                field()
            }
        }
    }
}

/**
 * Has three looks: an enabled primary button gets a green gradient with a drop shadow, a disabled
 * primary is flat grey, and a secondary button uses a neutral fill that follows the theme.
 */
@Composable
private fun StorefrontDirectoryButton(
    label: String,
    modifier: Modifier,
    colors: StorefrontColors,
    enabled: Boolean,
    primary: Boolean,
    click: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    val primaryStart = Color(0xFF22C55E)
    val primaryEnd = Color(0xFF16A34A)
    Box(
        modifier
            .heightIn(min = 50.dp)
            .then(
                if (primary && enabled) {
                    Modifier
                        .dropShadow(shape, Shadow(radius = 12.dp, color = primaryStart.copy(alpha = 0.35f), offset = DpOffset(0.dp, 4.dp)))
                        .background(Brush.linearGradient(listOf(primaryStart, primaryEnd)), shape)
                } else if (primary) {
                    Modifier.background(Color(0xFF9CA3AF), shape)
                } else {
                    Modifier.background(if (colors.dark) Color(0xFF2C2C2E) else Color(0xFFF3F4F6), shape)
                },
            )
            .clip(shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = click),
        contentAlignment = Alignment.Center,
    ) {
        // Primary labels are always white on green or grey, while secondary labels follow the
        // theme's ink color.
        Text(label, color = if (primary) Color.White else colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.25.sp)
    }
}
