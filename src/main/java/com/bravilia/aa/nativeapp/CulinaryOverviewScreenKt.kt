/*
 * Renders the culinary section of a session by choosing one view from the fields of a
 * SessionScreen.Culinary value and sending every user action to SessionViewModel. The views are
 * checked in a fixed order: gallery, then dish overview, then preorders, then history, and finally
 * the default day view. Each earlier branch returns early and draws only the dialogs that belong
 * to it. The default view keeps a clock that ticks each minute and derives from it the range of
 * days the user may move through. It shows a header with a search toggle and a swipeable day
 * pager, and overlays the open dialogs on top. Saveable state for the check editor and the dish
 * overview is kept in a state holder under string keys and dropped once the matching screen field
 * becomes null.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Date
import kotlinx.coroutines.delay

@Composable
fun CulinaryOverviewScreen(
    screen: SessionScreen.Culinary,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    // The back handler is registered before any early return, so system back calls closeCulinary
    // whichever branch is showing.
    BackHandler {
        model.closeCulinary()
    }

    val darkTheme = artDarkTheme()
    val screenColor = if (darkTheme) {
        Color(0xFF1C1C1E)
    } else {
        Color(0xFFF2F2F7)
    }
    val appPrimaryColor = if (darkTheme) Color(0xFFF2F2F7) else Color.Black
    val appAccent = appBrandAccent(darkTheme)
    // In dark theme the brand accent is lightened with lightenChannels(0.32f); in light theme it
    // is used unchanged.
    val appSoftAccent = if (darkTheme) {
        appAccent.lightenChannels(0.32f)
    } else {
        appAccent
    }
    // accessMarkBase colours the header action, the search button, the preorders action and the
    // check editor's accessMark.
    val accessMarkBase = if (darkTheme) {
        culinaryTint(appAccent, Color.Black, 0.14f)
    } else {
        appSoftAccent
    }
    val culinaryAccess by screen.home.session.culinaryAccess
        .collectAsStateWithLifecycle()
    // Both search values are keyed on day and store, so changing either one resets search to
    // hidden and empty text.
    var searchVisible by rememberSaveable(screen.day, screen.store) {
        mutableStateOf(false)
    }
    var searchText by rememberSaveable(screen.day, screen.store) {
        mutableStateOf("")
    }
    val snapshot = screen.snapshot
    val checkEditor = screen.editor
    val editorStateHolder = rememberSaveableStateHolder()
    // The key flips whenever the editor opens or closes. Because screen.editor is re-read inside
    // the effect, the saved state under "culinary-check-editor" is removed only after a close, so
    // the next editor starts fresh. The key must match the SaveableStateProvider key used further
    // down.
    LaunchedEffect(checkEditor == null) {
        if (screen.editor == null) {
            editorStateHolder.removeState("culinary-check-editor")
        }
    }
    val dishes = screen.dishOverview
    // This works the same way for "culinary-dishes": once the dish overview closes, its saved
    // state is removed.
    LaunchedEffect(dishes == null) {
        if (screen.dishOverview == null) {
            editorStateHolder.removeState("culinary-dishes")
        }
    }

    val gallery = screen.gallery
    // The gallery has the highest precedence. Only the shipment and mean-editor dialogs are drawn
    // with it; conflict, check editor and photo overlays are not.
    if (gallery != null) {
        CulinaryGalleryScreen(
            gallery,
            insets,
            model,
            screen.home.session.profile.canAdjustCulinaryMeans,
            culinaryAccess.viewTrial,
        )
        screen.shipmentEditor?.let { editor ->
            CulinaryShipmentDialog(
                editor = editor,
                dark = darkTheme,
                close = model::closeCulinaryShipment,
                save = model::saveCulinaryShipment,
            )
        }
        screen.meanEditor?.let { CulinaryMeanEditorDialog(it, model) }
        return
    }

    val overview = screen.dishOverview
    if (overview != null) {
        // The provider keeps this view's saveable state under "culinary-dishes" until the effect
        // above removes it.
        editorStateHolder.SaveableStateProvider("culinary-dishes") {
            CulinaryDishOverviewScreen(
                overview,
                screen.home.session,
                screen.offline,
                insets,
                model,
            )
        }
        screen.shipmentEditor?.let { editor ->
            CulinaryShipmentDialog(
                editor = editor,
                dark = darkTheme,
                close = model::closeCulinaryShipment,
                save = model::saveCulinaryShipment,
            )
        }
        screen.meanEditor?.let { CulinaryMeanEditorDialog(it, model) }
        return
    }

    val preorders = screen.preorders
    if (preorders != null) {
        // The preorders view returns without drawing any overlay dialog.
        CulinaryPreordersScreen(
            view = preorders,
            session = screen.home.session,
            insets = insets,
            dark = darkTheme,
            accent = appSoftAccent,
            action = accessMarkBase,
            model = model,
        )
        return
    }

    val history = screen.history
    if (history != null) {
        // The title falls back in this order: the matching store's title, then the raw store code,
        // then an empty string.
        val storeTitle = snapshot
            ?.stores
            ?.firstOrNull { it.code == screen.store }
            ?.title
            ?: screen.store
            ?: ""
        CulinaryHistoryScreen(
            history = history,
            storeTitle = storeTitle,
            session = screen.home.session,
            times = snapshot?.times.orEmpty(),
            insets = insets,
            dark = darkTheme,
            accent = appSoftAccent,
            model = model,
        )
        screen.photo?.let { normalized ->
            CulinaryPhotoDialog(
                photo = normalized,
                model = model,
            )
        }
        screen.shipmentEditor?.let { editor ->
            CulinaryShipmentDialog(
                editor = editor,
                dark = darkTheme,
                close = model::closeCulinaryShipment,
                save = model::saveCulinaryShipment,
            )
        }
        screen.meanEditor?.let { CulinaryMeanEditorDialog(it, model) }
        return
    }

    // A plain remember is used, so the clock is rebuilt with the current time whenever this
    // composable re-enters composition.
    val appClock = remember {
        mutableStateOf(Date())
    }
    // Refresh the clock at every full minute.
    LaunchedEffect(Unit) {
        while (true) {
            val minute = 60L
            // Whole seconds into the current minute are subtracted from 60. For example, at 42.7 s
            // the result is (60 − 42) × 1000 = 18000 ms, so the wake-up lands at about 0.7 s into
            // the next minute. At exactly 0 s it waits a full 60 s. The loop stops when the effect
            // leaves composition and its coroutine is cancelled.
            val wait = (minute - System.currentTimeMillis() / 1000 % minute) * 1000L
            delay(wait)
            appClock.value = Date()
        }
    }

    // Recomputed on each clock tick, so crossing midnight changes this value and re-triggers the
    // followCulinaryDay effect below.
    val currentCulinaryDay = culinaryDay(appClock.value)
    // The oldest reachable day is 30 days before today, falling back to today if the shift returns
    // null. A previous day is offered only when not refreshing and not earlier than that bound.
    val firstCulinaryDay = shiftedCulinaryDay(currentCulinaryDay, -30)
        ?: currentCulinaryDay
    val previousCulinaryDay = shiftedCulinaryDay(screen.day, -1)
        ?.takeIf {
            !screen.refreshing && it >= firstCulinaryDay
        }
    // The newest reachable day is one day after today. For example, with screen.day already at
    // today + 1, the next day would be today + 2, which is past lastCulinaryDay, so next becomes
    // null and forward navigation stops.
    val lastCulinaryDay = shiftedCulinaryDay(currentCulinaryDay, 1)
        ?: currentCulinaryDay
    val nextCulinaryDay = shiftedCulinaryDay(screen.day, 1)
        ?.takeIf { !screen.refreshing && it <= lastCulinaryDay }
    val focusManager = LocalFocusManager.current
    // Runs on first composition of the day view and again whenever the day, refresh state, editor,
    // conflict or photo changes.
    LaunchedEffect(
        currentCulinaryDay,
        screen.refreshing,
        screen.editor,
        screen.conflict,
        screen.photo,
    ) {
        model.followCulinaryDay()
    }

    val selectedStore = snapshot
        ?.stores
        .orEmpty()
        .firstOrNull { it.code == screen.store }
    // The header name falls back in this order: the store title, then the store code, then the
    // generic culinary string.
    val storeName = selectedStore?.title ?: screen.store
        ?: stringResource(R.string.culinary)
    // The field keeps the raw text, but the pager receives the trimmed query.
    val query = searchText.trim()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(screenColor)
            .padding(insets),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            NoSalesReportHeader(
                storeName,
                null,
                null,
                model::closeCulinary,
                model::leaveCulinary,
                actionColor = accessMarkBase,
                extraAction = {
                    val searchLabel = stringResource(
                        if (searchVisible) {
                            R.string.culinary_close_search
                        } else {
                            R.string.search
                        },
                    )
                    val buttonShape = RoundedCornerShape(10.dp)
                    // Search toggle button in the header.
                    Box(
                        modifier = Modifier
                            .size(36.dp, 44.dp)
                            .semantics {
                                contentDescription = searchLabel
                            }
                            .clickable(role = Role.Button) {
                                focusManager.clearFocus(force = true)
                                searchText = ""
                                searchVisible = !searchVisible
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .dropShadow(
                                    buttonShape,
                                    Shadow(
                                        radius = 8.dp,
                                        color = accessMarkBase.copy(alpha = 0.25f),
                                        offset = DpOffset(0.dp, 2.dp),
                                    ),
                                )
                                .clip(buttonShape)
                                .background(accessMarkBase),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The glyph switches with searchVisible, in step with the label chosen
                            // above.
                            ReportGlyph(
                                if (searchVisible) '\uf404' else '\uf4a5',
                                Color.White,
                                18,
                            )
                        }
                    }
                },
            )
        }

        if (searchVisible) {
            // Input is cut to at most 256 characters by take(256) before it is stored. The third
            // argument is true when no store is selected.
            CulinarySearchField(
                searchText,
                { searchText = it.take(256) },
                screen.store == null,
                appPrimaryColor,
                darkTheme,
                appSoftAccent,
            )
        }

        // Swiping between days is disabled while any of these five overlays is open.
        val hasModal = screen.editor != null ||
                screen.shipmentEditor != null ||
                screen.conflict != null ||
                screen.photo != null ||
                screen.dayPhotos != null
        // The page is a (screen, query) pair, and date reads the day from its first element.
        // Selecting a neighbour day calls setCulinaryDay.
        CulinaryDaySlide(
            page = screen to query,
            date = { it.first.day },
            previous = previousCulinaryDay,
            next = nextCulinaryDay,
            select = model::setCulinaryDay,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            swipeEnabled = !hasModal,
        ) { slide ->
            CulinaryDayPage(
                slide,
                appClock.value,
                firstCulinaryDay,
                lastCulinaryDay,
                storeName,
                darkTheme,
                appSoftAccent,
                model,
                currentCulinaryDay,
                appPrimaryColor,
                culinaryAccess,
            )
        }
    }

    // The overlays are composed after the column and outside its inset padding, so they are not
    // constrained by it.
    screen.conflict?.let { conflict ->
        CulinaryConflictDialog(
            conflict = conflict,
            dark = darkTheme,
            accent = appSoftAccent,
            dismiss = model::closeCulinaryConflict,
            resolve = model::resolveCulinaryConflict,
        )
    }
    screen.shipmentEditor?.let { editor ->
        CulinaryShipmentDialog(
            editor = editor,
            dark = darkTheme,
            close = model::closeCulinaryShipment,
            save = model::saveCulinaryShipment,
        )
    }
    screen.meanEditor?.let { CulinaryMeanEditorDialog(it, model) }
    screen.editor?.let { editor ->
        editorStateHolder.SaveableStateProvider(
            "culinary-check-editor",
        ) {
            CulinaryCheckEditor(
                dialog = editor,
                screen = screen,
                darkTheme = darkTheme,
                appSoftAccent = appSoftAccent,
                accessMark = accessMarkBase,
                values = insets,
                model = model,
            )
        }
    }
    // The sheet appears only when a snapshot exists and contains a dish with this id; otherwise
    // nothing is drawn. Top and bottom insets are passed separately.
    screen.dayPhotos?.let { dishId ->
        if (snapshot != null) {
            snapshot.dishes
                .firstOrNull { it.id == dishId }
                ?.let { dish ->
                    CulinaryDayPhotosSheet(
                        dish,
                        snapshot.interimFor(dishId),
                        screen.home.session,
                        screen.offline,
                        insets.calculateTopPadding(),
                        insets.calculateBottomPadding(),
                        darkTheme,
                        appSoftAccent,
                        model,
                    )
                }
        }
    }
    // The photo dialog is composed last of all the overlays.
    screen.photo?.let { dialog ->
        CulinaryPhotoDialog(
            photo = dialog,
            model = model,
        )
    }
}
