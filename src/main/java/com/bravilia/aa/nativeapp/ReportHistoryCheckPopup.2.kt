/*
 * Shows a modal popup that loads a past product check for one day and lets the user drag, refresh
 * or dismiss it, plus two small helpers used around it. The popup keeps a Loading, Failed or
 * Loaded state per day. A reload counter restarts the loading effect, and `retry` is the only code
 * that bumps it. A cached value, when given, is shown right away instead of loading. The card is
 * centred over a tappable scrim and can be dragged by its header, with the offset clamped to the
 * padded area. Loaded values go to the caller's `content` lambda, while a null result shows an
 * empty-day message.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.Font
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.json.JSONException
import org.json.JSONObject
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.removeSuffix


/**
 * When `covered` is true, the whole subtree's semantics are replaced with a hidden node, so
 * accessibility services skip it. Otherwise the receiver is returned unchanged.
 */
fun Modifier.hideReportBehindInspection(covered: Boolean) =
    if (covered) clearAndSetSemantics { hideFromAccessibility() } else this

@Composable
fun rememberArchiveCheckCard(day: String, store: String, article: String, model: SessionViewModel): ArchiveCheckCard? =
    key(day, store, article, model) {
        // `produceState` starts its coroutine with null and assigns the value once, when
        // `archiveCheckCard` returns. Until then, callers get null.
        val card by produceState<ArchiveCheckCard?>(null) {
            value = model.archiveCheckCard(day, store, article)
        }
        card
    }

/**
 * Generic over the loaded check type `T`. `load` returning null means the day has no saved check,
 * which is a normal outcome and not a failure.
 */
@Composable
fun <T> ReportHistoryCheckPopup(
    day: String,
    palette: TaskPalette,
    insets: PaddingValues,
    close: () -> Unit,
    load: suspend () -> T?,
    cachedCheck: T? = null,
    cardHeight: Dp? = null,
    content: @Composable (T) -> Unit,
) {
    // Counter remembered per day. Incrementing it restarts the `LaunchedEffect` below. A new day
    // starts again at 0, so the cached-value skip applies once more.
    val reload = remember(day) { mutableIntStateOf(0) }
    // State is keyed by day only, so a different `cachedCheck` passed later for the same day does
    // not replace what is already shown.
    val state = remember(day) {
        mutableStateOf<ReportHistoryCheckState<T>>(
            cachedCheck?.let { ReportHistoryCheckState.Loaded(it) }
                ?: ReportHistoryCheckState.Loading,
        )
    }
    // A cached check is shown as is until the first reload.
    LaunchedEffect(day, reload.intValue) {
        // Example: on the first run with reload 0 and a non-null cache, nothing is loaded. After
        // one `retry`, reload is 1 and `load` runs even though a cache exists.
        if (reload.intValue != 0 || cachedCheck == null) {
            // Only these four exception types become Failed. A null result becomes Loaded(null)
            // rather than Failed. Cancellation is not caught, so a restarted or disposed effect
            // stops without writing state.
            state.value = try {
                ReportHistoryCheckState.Loaded(load())
            } catch (_: AuthException) {
                ReportHistoryCheckState.Failed
            } catch (_: IOException) {
                ReportHistoryCheckState.Failed
            } catch (_: JSONException) {
                ReportHistoryCheckState.Failed
            } catch (_: SQLiteException) {
                ReportHistoryCheckState.Failed
            }
        }
    }
    // Caps the card at 88% of the screen height. For example, an 800dp screen gives at most 704dp.
    val maxHeight = LocalConfiguration.current.screenHeightDp.dp * .88f
    val title = "Проверка ${archiveDisplayDate(day)}"
    // The scrim's `pointerInput(Unit)` is never restarted, so it reads `close` through this
    // updated state to always call the latest lambda.
    val dismissCheckCard by rememberUpdatedState(close)
    // The drag offset resets to zero when the day changes. The measured size is not keyed and is
    // refreshed by `onSizeChanged`.
    var checkCardDragOffset by remember(day) { mutableStateOf(Offset.Zero) }
    var checkCardSize by remember { mutableStateOf(IntSize.Zero) }

    // Taps while already loading are ignored, so repeated taps cannot queue extra reloads. The
    // state is set to Loading before the counter is bumped, so the spinner shows at once.
    fun retry() {
        if (state.value is ReportHistoryCheckState.Loading) return
        state.value = ReportHistoryCheckState.Loading
        reload.intValue++
    }

    BackHandler(onBack = close)
    Box(Modifier.fillMaxSize()) {
        // Full-size scrim behind the card, darker with a dark palette. Any tap on it dismisses the
        // popup.
        Box(
            Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = if (palette.dark) .47843137f else .20f))
                .pointerInput(Unit) { detectTapGestures { dismissCheckCard() } },
        )
        // Padding by the insets keeps both the centred card and its drag bounds clear of the inset
        // areas.
        BoxWithConstraints(
            Modifier.matchParentSize().padding(insets),
            contentAlignment = Alignment.Center,
        ) {
            // The card is centred, so it can move by half the leftover space each way. Example:
            // 1000px available and a 900px card gives ±50px. If the card is as large as the area
            // or larger, the limit is 0 and it cannot move on that axis.
            val maxOffsetX = ((constraints.maxWidth - checkCardSize.width).coerceAtLeast(0) / 2f)
            val maxOffsetY = ((constraints.maxHeight - checkCardSize.height).coerceAtLeast(0) / 2f)

            // Keeps the dragged card inside the available area.
            fun withinScreen(offset: Offset) = Offset(
                offset.x.coerceIn(-maxOffsetX, maxOffsetX),
                offset.y.coerceIn(-maxOffsetY, maxOffsetY),
            )

            // The drag handler below is keyed only by day and keeps its first lambda. Reading
            // `clamp` through updated state lets it use the current bounds after a resize.
            val clamp by rememberUpdatedState(::withinScreen)
            CompositionLocalProvider(LocalArchiveCardFont provides archiveCheckFont) {
                Column(
                    Modifier
                        .offset {
                            // The offset is clamped again at layout time, so if the area shrinks
                            // the card still stays inside, even though the stored offset keeps its
                            // old value.
                            val offset = withinScreen(checkCardDragOffset)
                            IntOffset(offset.x.roundToInt(), offset.y.roundToInt())
                        }
                        .widthIn(max = 620.dp)
                        .fillMaxWidth(.94f)
                        .heightIn(max = maxHeight)
                        .onSizeChanged { checkCardSize = it }
                        .semantics { paneTitle = title }
                        .pointerInput(Unit) { detectTapGestures { } }
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (palette.dark) palette.card else palette.page),
                ) {
                    // Only this header column takes drags. Scrolling in the body below therefore
                    // does not move the card.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .pointerInput(day) {
                                detectDragGestures { change, drag ->
                                    change.consume()
                                    // Each delta is added to the already clamped offset and
                                    // clamped again. The stored offset can never run past the
                                    // bounds, so dragging back responds immediately.
                                    checkCardDragOffset = clamp(checkCardDragOffset + drag)
                                }
                            }
                            .padding(horizontal = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // An 18dp strip holding a small grab bar, labelled for accessibility.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(18.dp)
                                .semantics { contentDescription = "Перетащить окно проверки" },
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                Modifier
                                    .width(34.dp)
                                    .height(4.dp)
                                    .background(palette.muted.copy(alpha = .40f), RoundedCornerShape(2.dp)),
                            )
                        }
                        // Header with the title and `close`. Its actions slot adds a refresh
                        // button that runs the same `retry` as the failure view.
                        NoSalesReportHeader(
                            title,
                            '\uF4BE',
                            null,
                            close,
                            null,
                            fontFamily = LocalArchiveCardFont.current,
                            actions = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Accent colour for the refresh glyph, chosen for a dark or
                                    // light palette.
                                    val chevronColor = Color(if (palette.dark) 0xFF0A84FF else 0xFF007AFF)
                                    IconButton(
                                        onClick = ::retry,
                                        modifier = Modifier
                                            .size(44.dp)
                                            .semantics { contentDescription = "Обновить" },
                                    ) {
                                        ReportGlyph('\uF49A', chevronColor, 23)
                                    }
                                    Spacer(Modifier.width(42.dp))
                                }
                            },
                        )
                    }
                    // `weight` with `fill = false` lets the body shrink and scroll when the card
                    // hits its max height, without stretching a short body.
                    Column(
                        Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 12.dp),
                    ) {
                        when (val current = state.value) {
                            // The spinner area matches the expected card height plus 16dp, so the
                            // popup keeps its size when content arrives. Example: `cardHeight`
                            // 200dp gives 216dp. With no `cardHeight` it is 180dp.
                            ReportHistoryCheckState.Loading -> Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(cardHeight?.plus(16.dp) ?: 180.dp),
                                contentAlignment = Alignment.Center,
                            ) { CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) }

                            // Failure view with a message and a retry button.
                            ReportHistoryCheckState.Failed -> Column(
                                Modifier.fillMaxWidth().padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = "Не удалось загрузить прошлую проверку",
                                    color = palette.ink,
                                    fontSize = 18.sp,
                                    textAlign = TextAlign.Center,
                                    fontFamily = storefrontFont,
                                )
                                TextButton(onClick = ::retry) { Text("Повторить") }
                            }

                            is ReportHistoryCheckState.Loaded -> {
                                val check = current.check
                                // Null means the load succeeded but found nothing for this day.
                                if (check == null) {
                                    Text(
                                        text = "За этот день в разделе нет сохранённой проверки товара.",
                                        modifier = Modifier.padding(4.dp),
                                        color = palette.ink,
                                        fontSize = 15.sp,
                                        fontFamily = storefrontFont,
                                    )
                                } else {
                                    // `content` is only ever called with a non-null check.
                                    Box(Modifier.padding(bottom = 4.dp)) { content(check) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
