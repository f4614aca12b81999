/*
 * Builds the catalog search header in Compose. CatalogSearchHeader reads the search screen state,
 * derives an optional subtitle, and hands the query, the filter count and the view model's
 * callbacks to CatalogToolbar. The toolbar puts a search field and two square controls into
 * NoSalesReportHeader's slots. Each control calls dismissKeyboard before its own action. The field
 * holds no text state of its own: it shows the query it is given and sends every edit back through
 * the edit callback.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Back, home and query edits go to SessionViewModel as method references, so screen navigation and
 * query state are handled there, not in this function.
 */
@Composable
fun CatalogSearchHeader(
    screen: SessionScreen.Search,
    palette: TaskPalette,
    model: SessionViewModel,
    filters: () -> Unit,
    sort: () -> Unit,
    dismissKeyboard: () -> Unit,
) {
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics lambda below.
    val syncLabel = stringResource(R.string.sync_catalog)
    val headerCatalogActions = Modifier
        .padding(horizontal = 16.dp)
        .semantics {
            // Adds a sync action to the header box's accessibility actions menu, so assistive
            // services can trigger a catalog refresh from the header.
            customActions = listOf(
                CustomAccessibilityAction(syncLabel) {
                    // The keyboard is dismissed before the refresh starts, and returning true
                    // reports the action as handled.
                    dismissKeyboard()
                    model.refreshProducts()
                    true
                },
            )
        }
    Box(headerCatalogActions) {
        // A subtitle exists only for subgroup searches; otherwise it is null and CatalogToolbar
        // sets no content description.
        val subtitle = if (screen.subgroupSearch) {
            buildString {
                append(
                    stringResource(
                        R.string.catalog_result_count,
                        screen.productCount,
                    ),
                )
                // The store code is appended only when it is non-null and not blank. For example,
                // if the count text is "12 items" and storeCode is "A12", the subtitle is "12
                // items • A12"; if storeCode is "  ", it stays "12 items".
                screen.home.session.profile.storeCode
                    ?.takeIf { it.isNotBlank() }
                    ?.let { storeCode ->
                        append(" • ")
                        append(storeCode)
                    }
            }
        } else {
            null
        }
        // filterCount is passed down as the filter control's active value, which turns on its
        // badge and accent fill when it is above zero.
        CatalogToolbar(
            query = screen.query,
            filterCount = screen.catalogFilters.count,
            palette = palette,
            edit = model::setProductQuery,
            back = model::closeSearch,
            home = model::homeFromProductSearch,
            filters = filters,
            sort = sort,
            dismissKeyboard = dismissKeyboard,
            subgroup = screen.subgroupSearch,
            subtitle = subtitle,
        )
    }
}

/**
 * A stateless toolbar. The defaults subgroup = false and subtitle = null give the plain search
 * layout with no extra accessibility text.
 */
@Composable
fun CatalogToolbar(
    query: String,
    filterCount: Int,
    palette: TaskPalette,
    edit: (String) -> Unit,
    back: () -> Unit,
    home: () -> Unit,
    filters: () -> Unit,
    sort: () -> Unit,
    dismissKeyboard: () -> Unit,
    subgroup: Boolean = false,
    subtitle: String? = null,
) {
    // The subtitle is never drawn as visible text here; it is only exposed as this wrapper box's
    // content description.
    Box(Modifier.semantics {
        if (subtitle != null) {
            contentDescription = subtitle
        }
    }) {
        // With symbol and count null, the header shows only the title, the back and home actions,
        // and the two slots filled below.
        NoSalesReportHeader(
            title = stringResource(R.string.search),
            symbol = null,
            count = null,
            back = back,
            home = home,
            search = {
                CatalogSearchField(query, palette, edit, dismissKeyboard, subgroup)
            },
            extraAction = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(if (subgroup) 18.dp else 6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The controls sit 18dp apart in subgroup mode and 6dp apart otherwise,
                    // aligned to the top of the row.
                    CatalogControl(
                        label = R.string.catalog_filters,
                        symbol = '\uF6E2',
                        palette = palette,
                        active = filterCount,
                        onClick = {
                            dismissKeyboard()
                            filters()
                        },
                    )
                    // The sort control is given no active count, so it always keeps the card fill
                    // and never shows a badge.
                    CatalogControl(
                        label = R.string.catalog_sort,
                        symbol = '\uF906',
                        palette = palette,
                        onClick = {
                            dismissKeyboard()
                            sort()
                        },
                    )
                }
            },
        )
    }
}

@Composable
private fun CatalogSearchField(
    query: String,
    palette: TaskPalette,
    edit: (String) -> Unit,
    dismissKeyboard: () -> Unit,
    subgroup: Boolean,
) {
    val placeholder = stringResource(R.string.product_query)
    // In subgroup mode, screen readers hear a different description from the visible placeholder
    // text.
    val searchFieldDescription = if (subgroup) {
        stringResource(R.string.catalog_subgroup_search)
    } else {
        placeholder
    }
    // The placeholder color is fixed per theme rather than taken from the palette.
    val placeholderColor =
        if (palette.dark) Color(0xFF8E8E93) else Color(0x4C3C3C43)
    val searchFieldShape = RoundedCornerShape(14.dp)
    // Because value is always query, typed text only appears once the caller passes back the
    // updated query. The IME Search key only dismisses the keyboard.
    BasicTextField(
        value = query,
        onValueChange = edit,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .dropShadow(
                shape = searchFieldShape,
                shadow = Shadow(
                    radius = 8.dp,
                    color = Color.Black.copy(
                        alpha = if (palette.dark) 0.20f else 0.04f,
                    ),
                    offset = DpOffset(x = 0.dp, y = 2.dp),
                ),
            )
            .clip(searchFieldShape)
            .background(palette.card)
            .semantics {
                contentDescription = searchFieldDescription
            },
        textStyle = TextStyle(
            color = palette.ink,
            fontSize = 16.sp,
            fontFamily = storefrontFont,
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { dismissKeyboard() }),
        singleLine = true,
        cursorBrush = SolidColor(palette.ink),
        decorationBox = { innerTextField ->
            Row(
                Modifier.padding(
                    start = 6.dp,
                    end = if (query.isEmpty()) 8.dp else 4.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The leading search glyph is always shown, whether or not the field is empty.
                ReportGlyph('\uF4A5', palette.muted, 20)
                // The weight gives the text area all the row width left over after the glyph and
                // the optional clear button.
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn under the input only while the query is empty. Its
                    // semantics are cleared so it is not read in addition to the field's own
                    // description.
                    if (query.isEmpty()) {
                        Text(
                            text = placeholder,
                            modifier = Modifier.clearAndSetSemantics {},
                            color = placeholderColor,
                            fontSize = 16.sp,
                            fontFamily = storefrontFont,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }
                    // Called once on every composition so the editable text stays in the layout,
                    // drawn over the placeholder.
                    innerTextField()
                }
                // The clear button appears only for a non-empty query, and the row's end padding
                // drops from 8dp to 4dp at the same time.
                if (query.isNotEmpty()) {
                    val clearDescription =
                        stringResource(R.string.report_clear_search)
                    // Tapping calls edit(""), the same path as typing. Once the emptied query
                    // comes back, the placeholder shows again and this button disappears.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .semantics {
                                contentDescription = clearDescription
                            }
                            .clickable(
                                role = Role.Button,
                                onClick = { edit("") },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        ReportGlyph('\uF36E', palette.muted, 20)
                    }
                }
            }
        },
    )
}

/**
 * The default active = 0 gives a plain button; any positive value switches on the accent look and
 * the count badge.
 */
@Composable
private fun CatalogControl(
    label: Int,
    symbol: Char,
    palette: TaskPalette,
    active: Int = 0,
    onClick: () -> Unit,
) {
    val description = stringResource(label)
    val controlShape = RoundedCornerShape(10.dp)
    // For example, with active = 2 on a light palette the fill is the light accent color, the
    // shadow is that color at 25% alpha, the glyph turns white and the badge reads "2". With
    // active = 0 the fill is palette.card and the shadow is black at 6% alpha, or 30% on a dark
    // palette.
    val controlFill =
        if (active > 0) {
            if (palette.dark) Color(0xFF6366F1) else Color(0xFF4A90D9)
        } else {
            palette.card
        }
    val controlShadow =
        if (active > 0) {
            controlFill.copy(alpha = 0.25f)
        } else {
            Color.Black.copy(alpha = if (palette.dark) 0.30f else 0.06f)
        }
    // The drop shadow comes before clip, so it is drawn outside the rounded shape. Clickable comes
    // after clip, so the touch feedback stays inside it.
    Box(
        Modifier
            .size(34.dp)
            .dropShadow(
                controlShape,
                Shadow(
                    radius = 8.dp,
                    color = controlShadow,
                    offset = DpOffset(x = 0.dp, y = 2.dp),
                ),
            )
            .clip(controlShape)
            .background(controlFill)
            .semantics {
                contentDescription = description
            }
            .clickable(
                role = Role.Button,
                onClick = onClick,
            ),
    ) {
        ReportGlyph(
            symbol,
            if (active > 0) Color.White else palette.ink,
            16,
            Modifier.align(Alignment.Center),
        )
        // The badge's semantics are cleared, so screen readers hear only the control's label, not
        // the count.
        if (active > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(3.dp)
                    .size(14.dp)
                    .background(Color(0xFFEF4444), CircleShape)
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                // A 9sp font with an 11sp line height keeps the count inside the 14dp circle.
                Text(
                    text = active.toString(),
                    color = Color.White,
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
