package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lazy-list item that inserts a fixed 40 dp gap; this single top-level lambda is reused
 * everywhere.
 */
internal val NoteProductComparisonSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(40.dp))
}

data class NoteProductComparison(
    val title: String,
    val date: String,
    val saved: JSONObject,
    val current: JSONObject?,
    val visible: Set<String>,
    val restrictedStore: String?,
    val compareStores: Boolean
)

private val savedColor = Color(0xFF8B5CF6)
private val currentColor = Color(0xFF3B82F6)
internal val changedColor = Color(0xFFF59E0B)
/**
 * Only the date part is matched. Any time suffix is cut off before matching.
 */
private val isoDay = Regex("""\d{4}-\d{2}-\d{2}""")

/**
 * The third argument is the value format and the fourth the permission a row needs. Rows without a
 * permission are always shown.
 */
private val generalFields = listOf(
    CompareField(R.string.notes_compare_price, "price", ValueFormat.Price, "sale_price"),
    CompareField(R.string.notes_compare_quantity, "quantity", ValueFormat.Number, "stock"),
    CompareField(R.string.notes_compare_category, "category"),
    CompareField(R.string.notes_compare_group_one, "subgroup1"),
    CompareField(R.string.notes_compare_group_two, "subgroup2"),
    CompareField(R.string.notes_compare_manager, "manager"),
)

/**
 * These rows are read from each store state, not from the product. The order here is the row order
 * on screen.
 */
internal val storeFields = listOf(
    CompareField(R.string.notes_compare_status, "status", permission = "status"),
    CompareField(R.string.notes_compare_stock, "stock", ValueFormat.Number, "stock"),
    CompareField(R.string.notes_compare_stock_days, "stockDays", ValueFormat.Number, "stock_days"),
    CompareField(R.string.notes_compare_ssr, "ssr", ValueFormat.Number, "ssr"),
    CompareField(R.string.notes_compare_sale_price, "salePrice", ValueFormat.Price, "sale_price"),
    CompareField(R.string.notes_compare_markup, "markup", ValueFormat.Number, "markup"),
    CompareField(R.string.notes_compare_minimum, "minStock", ValueFormat.Number, "min_stock"),
    CompareField(R.string.notes_compare_supplier, "supplier", permission = "supplier"),
    CompareField(R.string.notes_compare_received_date, "lastReceiptDate", ValueFormat.Date, "last_receipt_date"),
    CompareField(R.string.notes_compare_received_quantity, "lastReceiptQuantity", ValueFormat.Number, "last_receipt_quantity"),
    CompareField(R.string.notes_compare_received_price, "lastReceiptPrice", ValueFormat.Price, "last_receipt_price"),
    CompareField(R.string.notes_compare_request_date, "requestDate", ValueFormat.Date, "request_date"),
    CompareField(R.string.notes_compare_request_quantity, "requestQuantity", ValueFormat.Number, "request_quantity"),
    CompareField(R.string.notes_compare_request_supplier, "requestSupplier", permission = "request_supplier"),
    CompareField(R.string.notes_compare_ctr, "ctr", ValueFormat.Number, "ctr"),
)

@Composable
internal fun NoteCompareButton(
    palette: TaskPalette,
    click: () -> Unit,
) = Row(
    Modifier
        .clip(RoundedCornerShape(7.dp))
        .background(savedColor.copy(alpha = if (palette.dark) .12f else .06f))
        .clickable(role = Role.Button, onClick = click)
        .padding(horizontal = 6.dp, vertical = 3.dp),
    horizontalArrangement = Arrangement.spacedBy(3.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    ReportGlyph('\uF50B', savedColor, 11)
    Text(
        stringResource(R.string.notes_compare),
        color = savedColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun NoteProductComparisonDialog(
    data: NoteProductComparison,
    palette: TaskPalette,
    close: () -> Unit,
) = Dialog(
    onDismissRequest = close,
    properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
) {
    CompositionLocalProvider(
        LocalTextStyle provides TextStyle(
            fontFamily = storefrontFont,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(palette.page)
                .safeDrawingPadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(palette.card)
                    .padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val backText = stringResource(R.string.back)
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.page)
                        .semantics { contentDescription = backText }
                        .clickable(role = Role.Button, onClick = close),
                    contentAlignment = Alignment.Center,
                ) { ReportGlyph('\uF3CF', palette.ink, 18) }
                Column {
                    Text(
                        stringResource(R.string.notes_compare_title),
                        color = palette.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        data.title,
                        color = palette.muted,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            val current = data.current
            // Without current data the dialog shows the removed notice in place of the comparison
            // list. The header above stays, so the back button still works.
            if (current == null) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    ReportGlyph('\uF658', palette.muted, 48)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        stringResource(R.string.notes_compare_missing),
                        color = palette.ink,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(R.string.notes_compare_removed),
                        color = palette.muted,
                        fontSize = 13.sp,
                    )
                }
                // This returns from the Column lambda only, ending this composition pass of the
                // dialog body.
                return@Column
            }
            val restrictedStore = data.restrictedStore
            // Both state maps are narrowed to the restricted store when one is set, so the store
            // list and the general price and quantity all describe that single store.
            val savedStates = remember(data.saved, restrictedStore) {
                storeStates(data.saved).filterKeys {
                    restrictedStore == null || it == restrictedStore
                }
            }
            val currentStates = remember(current, restrictedStore) {
                storeStates(current).filterKeys {
                    restrictedStore == null || it == restrictedStore
                }
            }
            val generalRows = remember(data, current) {
                // For a single store the saved price and quantity come from that store's saved state.
                val saved = if (restrictedStore == null) {
                    data.saved
                } else {
                    // The copy is made through a string round trip so the overrides never change
                    // data.saved, which also keys the other remember blocks.
                    JSONObject(data.saved.toString()).apply {
                        val store = savedStates[restrictedStore]
                        // JSONObject.NULL is put instead of a Kotlin null because org.json's put
                        // with null removes the key. The saved price and quantity stay present but
                        // empty when the restricted store has no saved state.
                        put("price", store?.opt("salePrice") ?: JSONObject.NULL)
                        put("quantity", store?.opt("stock") ?: JSONObject.NULL)
                    }
                }
                compareRows(generalFields, saved, current, data.visible)
            }
            val storeKeys = remember(
                data.compareStores,
                savedStates,
                currentStates,
            ) {
                if (!data.compareStores) emptyList()
                else (savedStates.keys + currentStates.keys).sorted()
            }
            LazyColumn(contentPadding = PaddingValues(12.dp)) {
                item {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(palette.card, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ComparisonLegend(
                            savedColor,
                            stringResource(R.string.notes_compare_saved, compareDate(data.date)),
                            palette,
                        )
                        ComparisonLegend(currentColor, stringResource(R.string.notes_compare_now), palette)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                item {
                    ComparisonSection(R.string.notes_compare_general, palette)
                    CompareTable(generalRows, palette)
                    Spacer(Modifier.height(16.dp))
                }
                if (storeKeys.isNotEmpty()) item {
                    ComparisonSection(R.string.notes_compare_stores, palette)
                }
                // Keying by store code keeps each card's expanded state with its store rather than
                // its position.
                items(storeKeys.size, key = { storeKeys[it] }) { index ->
                    val storeCode = storeKeys[index]
                    // Cards start expanded. Plain remember keeps this only while the item stays
                    // composed, so a card scrolled far away can come back expanded.
                    var expanded by remember { mutableStateOf(true) }
                    val saved = savedStates[storeCode]
                    val current = currentStates[storeCode]
                    val rows = remember(saved, current, data.visible, index) {
                        // A store missing on one side is read from an empty object, so that side's
                        // cells show the dash.
                        compareRows(storeFields, saved ?: JSONObject(), current ?: JSONObject(), data.visible)
                    }
                    Column(
                        Modifier
                            .padding(bottom = 12.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(palette.card),
                    ) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(palette.page)
                                .clickable(role = Role.Button) { expanded = !expanded }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ReportGlyph(
                                '\uF105',
                                palette.muted,
                                10,
                                Modifier.rotate(if (expanded) 90f else 0f),
                            )
                            Text(
                                current?.storefrontText("name") ?: saved?.storefrontText("name").orEmpty(),
                                Modifier
                                    .weight(1f)
                                    .padding(start = 9.dp),
                                color = palette.ink,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                saved?.storefrontText("shortName")
                                    ?: current?.storefrontText("shortName")
                                    ?: storeCode,
                                Modifier
                                    .background(palette.ink.copy(alpha = if (palette.dark) .08f else .05f), RoundedCornerShape(5.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = palette.muted,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        if (expanded) CompareTable(rows, palette)
                    }
                }
                item {
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }
}

@Composable
private fun ComparisonLegend(
    color: Color,
    label: String,
    palette: TaskPalette,
) = Row(
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Box(
        Modifier
            .size(10.dp)
            .background(color, RoundedCornerShape(3.dp)),
    )
    Text(
        label,
        color = palette.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ComparisonSection(
    label: Int,
    palette: TaskPalette,
) {
    Text(
        stringResource(label),
        color = palette.ink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(6.dp))
}

@Composable
internal fun CompareTable(
    rows: List<CompareRow>,
    palette: TaskPalette,
) = Column(
    Modifier
        .fillMaxWidth()
        .background(palette.card, RoundedCornerShape(10.dp)),
) {
    rows.forEachIndexed { index, row ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(row.label),
                modifier = Modifier.width(100.dp),
                color = (if (palette.dark) Color.White else Color.Black)
                    .copy(alpha = if (palette.dark) .54f else .45f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            CompareValue(
                row.saved,
                savedColor,
                (if (palette.dark) Color.White else Color.Black)
                    .copy(alpha = if (palette.dark) .7f else .87f),
                Modifier.weight(1f),
            )
            ReportGlyph(
                if (row.changed) '\uF50A' else '\uF64F',
                if (row.changed) changedColor
                else (if (palette.dark) Color.White else Color.Black)
                    .copy(alpha = if (palette.dark) .24f else .12f),
                10,
                Modifier.padding(horizontal = 4.dp),
            )
            CompareValue(
                row.current,
                currentColor,
                if (row.changed) changedColor
                else (if (palette.dark) Color.White else Color.Black)
                    .copy(alpha = if (palette.dark) .7f else .87f),
                Modifier.weight(1f),
            )
        }
        // Dividers go only between rows, never after the last one.
        if (index < rows.lastIndex) {
            HorizontalDivider(
                color = palette.muted.copy(alpha = .1f),
            )
        }
    }
}

@Composable
private fun CompareValue(
    value: String,
    fill: Color,
    ink: Color,
    modifier: Modifier,
) = Text(
    value.ifEmpty { "—" },
    modifier = modifier
        .background(fill.copy(alpha = .08f), RoundedCornerShape(5.dp))
        .padding(horizontal = 6.dp, vertical = 3.dp),
    color = ink,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    textAlign = TextAlign.Center,
)

/**
 * A field with no permission is always listed. Otherwise its permission must be in visible. A row
 * is dropped only when both sides read as empty, so a value that appeared or vanished is still
 * shown.
 */
internal fun compareRows(
    fields: List<CompareField>,
    saved: JSONObject,
    current: JSONObject,
    visible: Set<String>,
) = fields
    .filter { it.permission == null || it.permission in visible }
    .map {
        CompareRow(
            it.label,
            it.read(saved),
            it.read(current),
        )
    }
    .filter { it.saved.isNotEmpty() || it.current.isNotEmpty() }

/**
 * Maps store code to state. A missing array gives an empty map. Entries that are not objects or
 * have no storeCode are dropped, and a repeated storeCode keeps the last entry, because toMap
 * does.
 */
private fun storeStates(product: JSONObject) =
    product.optJSONArray("storeStates")?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { state ->
            state.storefrontText("storeCode")?.let { it to state }
        }.toMap()
    }.orEmpty()

/**
 * Only the first ten characters are checked, so a value with a time suffix still formats. Anything
 * not shaped yyyy-MM-dd gives an empty string. The output is dd.MM.yyyy, or dd.MM.yy when
 * shortYear is set.
 */
internal fun compareDate(raw: String, shortYear: Boolean = false): String {
    val value = raw.take(10)
    // Without this check the substring calls below could throw on short or odd input.
    if (!isoDay.matches(value)) return ""
    val day = value.takeLast(2)
    val month = value.substring(5, 7)
    val year = if (shortYear) value.substring(2, 4) else value.take(4)
    return "$day.$month.$year"
}
