/*
 * Shows a full-screen gallery in which each pager page is one checkpoint slot of one day. The
 * screen has a header row, one or two thumbnail film strips and a horizontally paged photo viewer.
 * Pages come in runs of CulinarySlot.checkpoints.size per day, and the "previous" action moves to
 * higher page indices, so every day index below is a page index divided by that count. The pager
 * is the shared source of position: header buttons and the upper strip animate it, while the
 * strips keep their own fractional drag position, which overrides the pager while the user scrubs
 * and while it settles. Day data is requested from the model whenever the shown day or the day
 * below it changes, and each bitmap is decoded on the IO dispatcher.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

private val galleryBackground = Color(0xFF151619)
internal val galleryText = Color(0xFFE3E5E8)
private val galleryMuted = Color(0xFF8E8E93)
/**
 * Used for short settles that stay on the same page; the steeper curve below is used when a settle
 * moves to another page.
 */
internal val galleryEaseOut = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)
private val galleryDayTransition = CubicBezierEasing(0.645f, 0.045f, 0.355f, 1f)

/**
 * Picks the green pair when the day equals culinaryDay() and the orange pair for any other day,
 * each with a separate shade for the dark theme.
 */
private fun galleryAccent(day: String, dark: Boolean): Color =
    if (day == culinaryDay()) Color(if (dark) 0xFF30D158 else 0xFF34C759) else Color(if (dark) 0xFFFF9F0A else 0xFFFF9500)

@Composable
fun CulinaryGalleryScreen(
    view: CulinaryGalleryView,
    insets: PaddingValues,
    model: SessionViewModel,
    canEditMean: Boolean,
    showTrial: Boolean,
) {
    // The page count is at least initialPage + 1, so the initial page stays within the pager's
    // range even before view.pageCount covers it.
    val pager = rememberPagerState(view.initialPage) { max(view.initialPage + 1, view.pageCount) }
    // Keyed on the route's initial day and slot, so opening the gallery at another checkpoint
    // hides the older strip again, while the same route keeps the choice across recreation.
    val showPrevious = rememberSaveable(view.route.initialDay, view.route.initialSlot) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val currentPage = pager.currentPage
    val currentDay = view.day(currentPage)
    // Holds artDarkTheme(), which is passed on as the dark flag for the accent.
    val today = artDarkTheme()
    val currentAccent = galleryAccent(currentDay, today)
    val slotCount = CulinarySlot.checkpoints.size
    // True when the first page of the next day group exists. Example with 4 slots: page 5 is in
    // group 1, and (1 + 1) * 4 = 8, so older pages exist only when pageCount is above 8.
    val hasOlder = (currentPage / slotCount + 1) * slotCount < pager.pageCount
    // The older strip shows the page exactly one day stride later, which lands on the same slot of
    // the next day group.
    val olderDay = if (hasOlder && showPrevious.value) view.day(slotCount + currentPage) else null
    // Keyed on the current page, so zoom is cleared whenever the page changes and swiping works
    // again on the new page.
    var zoomedPage by remember(currentPage) { mutableStateOf(false) }
    // Restarts when either day changes; the older day is requested only while its strip is
    // visible.
    LaunchedEffect(currentDay, olderDay) {
        model.loadCulinaryGalleryDay(currentDay)
        olderDay?.let { model.loadCulinaryGalleryDay(it) }
    }

    // Ignores targets outside the pager and the page already shown. It clears zoom before
    // animating, because a zoomed page disables user scrolling.
    fun seek(target: Int) {
        if (target in 0..<pager.pageCount && currentPage != target) {
            zoomedPage = false
            scope.launch { pager.animateScrollToPage(target) }
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(galleryBackground)
            .padding(insets),
    ) {
        // The strip height also caps the strip width. Without the older strip it is (maxHeight -
        // 120dp) * 2, with it (maxHeight - 154dp) * 1.7, clamped to 200..490dp. Example: maxHeight
        // 700dp gives 1160dp, clamped to 490dp; maxHeight 200dp gives 160dp, raised to 200dp.
        val stripHeight = ((if (olderDay == null) 120.dp else 154.dp).let { maxHeight - it} * if (olderDay == null) 2f else 1.7f).coerceIn(200.dp, 490.dp)
        Column(Modifier.fillMaxSize()) {
            // When access is denied, only the request button is shown, and the early return skips
            // the header, strips and pager.
            if (view.denied) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    TextButton(model::requestGalleryAccess, content = ComposableSingletonsCulinaryGalleryScreen.sessionChangedButtonContent)
                }
                return@Column
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Moves to page + 1, enabled only while that page exists.
                GalleryAction('\uf3d2', stringResource(R.string.culinary_gallery_previous), currentPage + 1 < pager.pageCount) { seek(currentPage + 1) }
                // Reverses the hyphen-separated parts of the day and joins them with dots, so
                // a-b-c is shown as c.b.a.
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { GalleryFittedLabel(currentDay.split('-').asReversed().joinToString("."), currentAccent, 24, FontWeight.ExtraBold) }
                GalleryAction('\uf3d3', stringResource(R.string.culinary_gallery_next), currentPage > 0) { seek(currentPage - 1) }
                // The toggle turns accent-coloured and rotates 180 degrees only when the older
                // strip is both requested and possible.
                GalleryAction('\uf3c9', stringResource(if (showPrevious.value) R.string.culinary_gallery_hide_previous else R.string.culinary_gallery_show_previous), hasOlder, if (showPrevious.value && hasOlder) currentAccent else Color.White, if (showPrevious.value && hasOlder) 180f else 0f) { showPrevious.value = !showPrevious.value }
                GalleryAction('\uf404', stringResource(R.string.culinary_close_photo), true, action = model::closeCulinaryPhoto)
            }
            GalleryStrips(view, pager, olderDay, stripHeight, model, ::seek, Modifier.align(Alignment.CenterHorizontally), canEditMean, showTrial)
            // Swiping is disabled while the current photo is zoomed. Only the current page may
            // report zoom, so pages composed off-screen cannot change the flag.
            HorizontalPager(pager, Modifier.fillMaxWidth().weight(1f), userScrollEnabled = !zoomedPage, reverseLayout = true) { page ->
                GalleryPicture(view, view.day(page), view.slot(page), model) { zoomed -> if (page == pager.currentPage) zoomedPage = zoomed }
            }
        }
    }
}

@Composable
private fun GalleryFittedLabel(label: String, color: Color, size: Int, weight: FontWeight) {
    // Stays on one line and shrinks in 0.25sp steps from the given size down to 8sp until the text
    // fits.
    BasicText(
        label,
        style = TextStyle(color, size.sp, weight, fontSynthesis = FontSynthesis.Weight, fontFamily = galleryLabelFont),
        softWrap = false,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(8.sp, size.sp, 0.25.sp),
    )
}

@Composable
private fun GalleryAction(symbol: Char, label: String, enabled: Boolean, tint: Color = Color.White, rotationDegrees: Float = 0f, action: () -> Unit) {
    // Rotation changes are animated over 220ms, which turns the toggle glyph smoothly between its
    // two states.
    val animatedRotation by animateFloatAsState(rotationDegrees, animationSpec = tween(220), label = "gallery action")
    // A selectable that is never selected serves as a 44dp button with a spoken label. Disabled
    // actions keep their glyph, dimmed to 30% alpha.
    Box(
        Modifier
            .size(44.dp)
            .semantics { contentDescription = label }
            .selectable(false, enabled, Role.Button, onClick = action),
        contentAlignment = Alignment.Center,
    ) { ReportGlyph(symbol, tint.copy(alpha = if (enabled) 1f else 0.3f), 20, Modifier.rotate(animatedRotation)) }
}

@Composable
private fun GalleryStrips(view: CulinaryGalleryView, pager: PagerState, olderDay: String?, stripHeight: Dp, model: SessionViewModel, seek: (Int) -> Unit, modifier: Modifier, canEditMean: Boolean, showTrial: Boolean) {
    // NaN means the strips follow the pager. Any other value is a fractional page position set by
    // a drag or by a running settle, and it takes precedence over the pager.
    var dragPosition by remember { mutableFloatStateOf(Float.NaN) }
    // Holds the running settle so that a new drag or settle can cancel it first, which keeps two
    // animations from writing dragPosition at once.
    var settlement by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val darkTheme = artDarkTheme()
    val slotCount = CulinarySlot.checkpoints.size
    // pointerInput below restarts only when the pager changes, so the gesture code reads this
    // updated state to see whether the older strip is currently shown.
    val showsOlder by rememberUpdatedState(olderDay != null)
    // Jumps the pager straight to the target page, then animates only the strip position from
    // where it was to the target. The animation takes 360ms with the day curve when the target
    // differs from the current page, and 180ms otherwise, and dragPosition returns to NaN at the
    // end. Setting dragPosition to start before launching keeps the strip from jumping to the
    // pager's new page for a frame.
    fun settleDay(target: Int) {
        val resolvedTarget = target.coerceIn(0, pager.pageCount - 1)
        val start = if (dragPosition.isNaN()) pager.currentPage + pager.currentPageOffsetFraction else dragPosition
        val changesDay = resolvedTarget != pager.currentPage
        settlement?.cancel()
        dragPosition = start
        settlement = scope.launch {
            pager.scrollToPage(resolvedTarget)
            AnimationState(start).animateTo(
                resolvedTarget.toFloat(),
                tween(if (changesDay) 360 else 180, easing = if (changesDay) galleryDayTransition else galleryEaseOut),
            ) {
                dragPosition = value
            }
            dragPosition = Float.NaN
        }
    }
    val baseStripModifier = modifier.widthIn(max = stripHeight).fillMaxWidth()
    Column(
        baseStripModifier
            .pointerInput(pager) {
                var scrubbing = false
                // A drag decides at its start whether it scrubs. When the older strip is shown,
                // only drags starting in the upper half count, and the rest leave the pager alone.
                detectHorizontalDragGestures(
                    onDragStart = { start ->
                        // While the previous day is shown, only the upper strip scrubs.
                        scrubbing = !showsOlder || start.y < size.height / 2f
                        if (scrubbing) {
                            settlement?.cancel()
                            if (dragPosition.isNaN()) dragPosition = pager.currentPage + pager.currentPageOffsetFraction
                        }
                    },
                    onDragEnd = { if (scrubbing && !dragPosition.isNaN()) settleDay(dragPosition.roundToInt()) },
                    onDragCancel = { if (scrubbing) settleDay(pager.currentPage) },
                ) { change, dragAmount ->
                    if (scrubbing && !dragPosition.isNaN()) {
                        change.consume()
                        // One strip width spans the checkpoints of a single day.
                        val cellWidth = size.width.toFloat() / slotCount
                        // Dragging right lowers the position. Example: with a width of 400px and 4
                        // slots, one cell is 100px, so a 50px drag to the right moves 0.5 pages
                        // toward page 0. The result is clamped to the pager range.
                        dragPosition = (dragPosition - dragAmount / cellWidth).coerceIn(0f, (pager.pageCount - 1).toFloat())
                    }
                }
            }
            .padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The two strips move as day units rather than pages. The day position stays whole while
        // the position moves between pages of the same day, and it is fractional only while
        // crossing a day boundary. Example with 4 slots: position 1.5 lies in day 0 at both ends,
        // so it gives 0; position 3.25 runs from day 0 to day 1 and gives 0 + 1 * 0.25 = 0.25.
        val position = (if (dragPosition.isNaN()) pager.currentPage + pager.currentPageOffsetFraction else dragPosition).coerceIn(0f, (pager.pageCount - 1).toFloat())
        val beginningDay = floor(position).toInt() / slotCount
        val endingDay = ceil(position).toInt() / slotCount
        val displayedDayPosition = beginningDay + (endingDay - beginningDay) * (position - floor(position).toInt())
        // The upper strip seeks through the pager animation. The lower strip, one day further on,
        // settles instead, so a tap there jumps the pager and slides the strips.
        GalleryFilmstrip(view, pager, displayedDayPosition, true, darkTheme, model, canEditMean, showTrial, seek)
        if (olderDay != null) GalleryFilmstrip(view, pager, displayedDayPosition + 1f, false, darkTheme, model, canEditMean, showTrial, ::settleDay)
    }
}

@Composable
private fun GalleryFilmstrip(view: CulinaryGalleryView, pager: PagerState, dayPosition: Float, current: Boolean, dark: Boolean, model: SessionViewModel, canEditMean: Boolean, showTrial: Boolean, select: (Int) -> Unit) {
    // Each row covers one day of stride pages. The older strip targets the day after the current
    // one, and its position is clamped to the last existing day.
    val stride = CulinarySlot.checkpoints.size
    val lastDayIndex = (pager.pageCount - 1) / stride
    val targetDayIndex = pager.currentPage / stride + if (current) 0 else 1
    val displayPosition = dayPosition.coerceIn(0f, lastDayIndex.toFloat())
    // Clips only while the position is fractional, because only then do two day rows overlap and
    // slide past the edges.
    BoxWithConstraints(Modifier.fillMaxWidth().then(if (displayPosition != floor(displayPosition)) Modifier.clipToBounds() else Modifier)) {
        val firstVisibleDay = floor(displayPosition).toInt()
        val lastVisibleDay = ceil(displayPosition).toInt()
        // Rows are composed from the later day index down to the earlier one.
        for (dayIndex in lastVisibleDay downTo firstVisibleDay) {
            key(dayIndex) {
                // The day string comes from the first page of that day group and is cached per
                // route and day index.
                val day = remember(view.route, dayIndex) { view.day(dayIndex * stride) }
                // Cells accept taps only when the row is the strip's target day and the strip has
                // fully settled on it.
                val rowCurrent = dayIndex == targetDayIndex && displayPosition == targetDayIndex.toFloat()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .offset(x = maxWidth * (displayPosition - dayIndex))
                        .then(if (dayIndex == targetDayIndex) Modifier else Modifier.clearAndSetSemantics {})
                        .padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Reverses the view's reversed slot list, so cells follow the order of
                    // view.slots. Each cell's page comes from view.pageIndex rather than from its
                    // position in the row.
                    for (slot in view.reversedSlots.asReversed()) {
                        val index = view.pageIndex(day, slot)
                        // Only the upper strip highlights a cell, namely the pager's current page.
                        val cellCurrent = current && index == pager.currentPage
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            // Time labels appear only above the upper strip; the older strip shows
                            // cards only.
                            if (current) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 6.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    GalleryFittedLabel(view.time(slot), if (cellCurrent) galleryAccent(day, dark) else galleryText, 15, if (cellCurrent) FontWeight.ExtraBold else FontWeight.Bold)
                                }
                            }
                            GalleryCheckpoint(
                                view = view,
                                day = day,
                                slot = slot,
                                selected = cellCurrent,
                                model = model,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = rowCurrent,
                                canEditMean = canEditMean,
                                showTrial = showTrial,
                                select = { select(index) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GalleryCheckpoint(
    view: CulinaryGalleryView,
    day: String,
    slot: CulinarySlot,
    selected: Boolean,
    model: SessionViewModel,
    modifier: Modifier,
    enabled: Boolean,
    canEditMean: Boolean,
    showTrial: Boolean,
    select: () -> Unit,
) {
    // All per-slot data (checkpoint, shipment, badge, means) is looked up in the day's history.
    // While the day is not loaded, each value is null and the card gets no image.
    val history = view.days[day]
    val checkpoint = history?.checkpoints?.get(slot)
    val image = galleryImage(checkpoint, day, slot, thumbnail = true, offline = view.offline, model)
    val dark = artDarkTheme()
    val localDay = day.split('-').asReversed().joinToString(".")
    val time = view.time(slot)
    // The spoken label is the day and time, plus a no-delivery sentence when the slot supports
    // that state and the checkpoint is marked with it.
    val filmLabel = buildString {
        append(stringResource(R.string.culinary_gallery_checkpoint, localDay, time))
        if (slot.supportsNoDelivery && checkpoint?.noDelivery == true) append(". ").append(stringResource(R.string.culinary_no_delivery)).append('.')
    }
    Box(modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 0.dp), contentAlignment = Alignment.Center) {
        val shipment = history?.shipments?.get(slot)
        val shipmentBadge = history?.shipmentBadges?.get(slot)
        // The shipment action exists only when the badge opens a dialog and the cell is enabled.
        // Otherwise null is passed, which leaves the badge without an action.
        val openShipment = shipmentBadge?.takeIf { it.opensDialog() }?.let {
            it.takeIf { enabled }?.let { { model.openCulinaryGalleryShipment(day, slot) } }
        }
        // The mean editor is offered only on enabled cells and only when editing is allowed.
        val correction = if (enabled && canEditMean) { { model.openCulinaryMeanEditor(view.route.dish.id, view.route.store) } } else null
        CulinaryGalleryCard(
            slot, checkpoint, shipment, history?.intervalMeans?.get(slot), image.bitmap,
            if (selected) galleryAccent(day, dark) else null,
            Modifier.fillMaxWidth(.95f).semantics { contentDescription = filmLabel }
                .selectable(selected, enabled, Role.Button, onClick = select),
            slot in history?.adjustedMeans.orEmpty(), shipmentBadge, showTrial,
            openShipment, correction,
        )
    }
}

@Composable
private fun GalleryPicture(view: CulinaryGalleryView, day: String, slot: CulinarySlot, model: SessionViewModel, onZoomChanged: (Boolean) -> Unit) {
    val history = view.days[day]
    val checkpoint = history?.checkpoints?.get(slot)
    val image = galleryImage(checkpoint, day, slot, thumbnail = false, offline = view.offline, model)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Branches are checked in order. A decoded full photo wins. Then a day that failed and has
        // no data gets a retry, whose extra true argument goes to loadCulinaryGalleryDay. Then a
        // loaded day with nothing loading gets the no-photo notice. Anything else shows a spinner.
        when {
            // Both values are required, and the file is set only for full-size loads, which is
            // what this screen requests.
            image.bitmap != null && image.file != null -> CulinaryGalleryPhoto(view.route, image.file, image.bitmap, model, onZoomChanged)
            day in view.failed && day !in view.days -> TextButton({ model.loadCulinaryGalleryDay(day, true) }, content = ComposableSingletonsCulinaryGalleryScreen.retryButtonContent)
            day in view.days && !image.loading -> Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Image(
                    painterResource(R.drawable.culinary_no_photo),
                    null,
                    Modifier.size(48.dp),
                )
                Text(
                    stringResource(if (checkpoint?.photo != null) R.string.culinary_photo_unavailable else R.string.culinary_gallery_missing),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontFamily = storefrontFont,
                    letterSpacing = 0.sp,
                )
            }
            else -> CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
        }
    }
}

@Composable
private fun galleryImage(checkpoint: CulinaryHistoryCheckpoint?, day: String, slot: CulinarySlot, thumbnail: Boolean, offline: Boolean, model: SessionViewModel): GalleryRenderedImage {
    val file = checkpoint?.localFile
    val available = file != null || checkpoint?.photo != null || checkpoint?.thumbnail != null
    // Restarts on any change of checkpoint, day, slot or offline flag. Each restart first resets
    // to a fresh loading state, so a previous slot's bitmap is never shown for the new one. When
    // the checkpoint has no local file, photo or thumbnail, loading is false and no bitmap is set,
    // which leads the caller to its empty-state branch.
    val rendered by produceState(GalleryRenderedImage(loading = available), checkpoint, day, slot, offline) {
        value = GalleryRenderedImage(loading = available)
        if (!available) {
            return@produceState
        }
        // The model picks the source file. Decoding runs on the IO dispatcher, and only full-size
        // loads keep the file for the photo viewer.
        val source = model.culinaryGalleryImage(day, slot, thumbnail)
        val bitmap = withContext(Dispatchers.IO) { loadGalleryBitmap(source, thumbnail) }
        value = GalleryRenderedImage(bitmap = bitmap, file = source.takeUnless { thumbnail })
    }
    return rendered
}

/** The film strip's thumbnail is decoded at 360 px; the page's photo in full, as markup edits it. */
private fun loadGalleryBitmap(file: java.io.File?, thumbnail: Boolean): androidx.compose.ui.graphics.ImageBitmap? =
    if (thumbnail) loadPreviewBitmap(file, 360) else file?.let { decodeCulinaryViewerImage(it).bitmap }
