/*
 * Loads emoji categories from a bundled JSON asset and shows them as a tab row above a horizontal
 * pager, with one eight-column grid of emoji per page. The tab row and pager share one pager
 * state: tabs receive it along with a coroutine scope, and a launched effect scrolls the tab row
 * to follow the current page. Each chosen emoji string goes to the caller's `insert` callback.
 * `insertMessengerEmoji` splices an emoji into a text field value at the caret.
 * `messengerEmojiOnly` checks whether a message consists only of emoji code points.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.json.JSONArray

/**
 * Labels are paired with JSON entries by position, and only as many entries as there are labels
 * are read, so the asset must list its categories in this order and any extra entries are ignored.
 */
private val emojiCategoryLabels = listOf(
    R.string.messenger_emoji_faces,
    R.string.messenger_emoji_people,
    R.string.messenger_emoji_hearts,
    R.string.messenger_emoji_animals,
    R.string.messenger_emoji_food,
    R.string.messenger_emoji_sports,
    R.string.messenger_emoji_travel,
    R.string.messenger_emoji_symbols,
)

/**
 * Inclusive code point ranges used by `messengerEmojiOnly`; single points are written as
 * one-element ranges.
 */
private val messageEmojiRanges = listOf(
    0x00A9..0x00A9,
    0x00AE..0x00AE,
    0x203C..0x203C,
    0x2049..0x2049,
    0x20E3..0x20E3,
    0x2122..0x2122,
    0x2139..0x2139,
    0x24C2..0x24C2,
    0x2194..0x2199,
    0x21A9..0x21AA,
    0x2300..0x23FF,
    0x25AA..0x25FE,
    0x2600..0x27BF,
    0x2934..0x2935,
    0x2B05..0x2B07,
    0x2B1B..0x2B1C,
    0x2B50..0x2B50,
    0x2B55..0x2B55,
    0x3030..0x3030,
    0x303D..0x303D,
    0x3297..0x3297,
    0x3299..0x3299,
    0xFE00..0xFE0F,
    0x1F004..0x1F004,
    0x1F0CF..0x1F0CF,
    0x1F170..0x1F251,
    0x1F1E6..0x1F1FF,
    0x1F300..0x1F64F,
    0x1F680..0x1F6FF,
    0x1F7E0..0x1F7F0,
    0x1F900..0x1FAFF,
    0xE0020..0xE007F,
)

@Composable
fun MessengerEmojiPicker(
    dark: Boolean,
    insert: (String) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the asset manager, so the file is parsed once and parsed again only if that object
    // changes; a missing file, bad JSON or a missing key throws here during composition.
    val categories = remember(context.assets) {
        val json = context.assets.open("messenger_emojis_12130.json").bufferedReader().use { JSONArray(it.readText()) }
        emojiCategoryLabels.indices.map { index ->
            val item = json.getJSONObject(index)
            val itemsJson = item.getJSONArray("items")
            MessengerEmojiCategory(
                item.getString("icon"),
                List(itemsJson.length()) { itemsJson.getString(it) },
                emojiCategoryLabels[index],
            )
        }
    }
    val tabState = rememberLazyListState()
    // The page count is read through a lambda, so it always matches the number of parsed
    // categories.
    val pagerState = rememberPagerState(pageCount = { categories.count() })
    val scope = rememberCoroutineScope()
    // Runs again on every change of the current page, swiping included, and scrolls the tab row so
    // that page's tab comes into view.
    LaunchedEffect(pagerState.currentPage) {
        tabState.scrollToItem(pagerState.currentPage)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp)
            .background(if (dark) Color(0xFF1C1C1E) else Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(if (dark) 0xFF2C2C2E else 0xFFD1D1D6)),
        )
        LazyRow(state = tabState) {
            // Tabs are keyed by icon, so every category in the asset needs a distinct icon string.
            itemsIndexed(categories, key = { _, value -> value.icon }) { index, category ->
                MessengerEmojiTab(category, index, pagerState, scope)
            }
        }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
        ) { page ->
            LazyVerticalGrid(
                columns = GridCells.Fixed(8),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each page reads only its own category's list, so pages are built lazily as the
                // pager composes them.
                val source = categories[page].items
                items(source) { emoji ->
                    MessengerEmojiItem(emoji, insert)
                }
            }
        }
    }
}

/**
 * Only the selection start is used: a selected range is kept rather than replaced, and the caret
 * lands right after the emoji. For example, "ab" with the caret at 1 and a two-char emoji gives
 * "a" + emoji + "b" with the caret at 3.
 */
fun insertMessengerEmoji(value: TextFieldValue, emoji: String): TextFieldValue {
    val text = value.text
    val start = value.selection.start.coerceIn(0, text.length)
    // Never insert between the two halves of a surrogate pair.
    val insertAt = if (start in 1 until text.length && Character.isSurrogatePair(text[start - 1], text[start])) {
        start - 1
    } else {
        start
    }
    val nextText = text.substring(0, insertAt) + emoji + text.substring(insertAt)
    return TextFieldValue(nextText, TextRange(insertAt + emoji.length))
}

fun messengerEmojiOnly(text: String): Boolean {
    // Whitespace, variation selector-16 and zero-width joiners are ignored.
    val source = text.filterNot { it.isWhitespace() || it == '\uFE0F' || it == '\u200D' }
    if (source.isEmpty()) return false
    var index = 0
    while (index < source.length) {
        val point = Character.codePointAt(source, index)
        // A digit, '#' or '*' counts only as the base of a keycap sequence.
        val keycap = (point in 0x30..0x39 || point == 0x23 || point == 0x2A) &&
            index + 1 < source.length && source[index + 1] == '\u20E3'
        if (!keycap && messageEmojiRanges.none { point in it }) return false
        // Advances by two chars for supplementary code points, so a low surrogate is never tested
        // on its own.
        index += Character.charCount(point)
    }
    return true
}
