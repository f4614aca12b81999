/*
 * Builds a Compose settings screen with a category index and a standalone search field.
 * MobileSettingsScreen owns the current screen id and a counter. Each time the counter changes, an
 * effect requests a report status refresh, reloads the categories and reads a new snapshot.
 * SettingsIndex gets the categories and two callbacks and reports taps back through them. The
 * startup callback writes a setting, and its completion bumps the counter, so each write is
 * followed by a reload. ReportHeaderSearch leaves the query text to its caller and only renders it
 * and reports edits.
 */
package com.bravilia.aa.nativeapp

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Hosts the settings flow; onClose runs only when back is pressed while the index is showing.
 */
@Composable
fun MobileSettingsScreen(onClose: () -> Unit) {
    val appContext = LocalContext.current.applicationContext
    // Holds "menu" for the index or the id of the category picked in it; the back handler
    // always returns it to "menu".
    var screen by remember { mutableStateOf("menu") }
    // Serves only as the key of the LaunchedEffect below; incrementing it reruns the reload,
    // whatever the name suggests.
    var toastNonce by remember { mutableIntStateOf(0) }
    val colors = settingsColors()

    fun toast(message: String) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    }

    // Kept as a State object rather than a delegate so the AnimatedContent lambda reads the latest
    // list on each recomposition.
    val categories = remember { mutableStateOf(settingsCategories()) }
    var snapshot by remember { mutableStateOf<ReportSnapshot?>(null) }
    // Runs only after the first snapshot has been read; its callback writes any newer snapshot
    // back into the same state.
    if (snapshot != null) ReportHooks.SyncSnapshot(initial = snapshot) { snapshot = it }
    // Runs once on first composition and again after every completed startup write.
    LaunchedEffect(toastNonce) {
        ReportStatusRefreshBus.requestRefresh()
        val liveCategories = settingsCategories()
        categories.value = liveCategories
        snapshot = ReportSnapshotBridge.read()
        val currentSnapshot = snapshot
        // Polling happens only when the fresh snapshot reports congestion and the loaded
        // categories contain a setting with the congestion action.
        if (currentSnapshot?.congested == true) {
            val congestionSetting = liveCategories
                .flatMap { category -> category.items }
                .firstOrNull { item -> item.action == "mobile_general_congestion" }
            if (congestionSetting != null) {
                // Counts reads that were still congested. For example, if reads are congested,
                // congested, then clear, misses goes 1, 2, 999 and the loop ends after about 450
                // ms. At most five reads are made, about 750 ms in total.
                var misses = 0
                while (currentSnapshot.congested && misses < 5) {
                    delay(150L)
                    snapshot = ReportSnapshotBridge.read()
                    // 999 is only a value at or above the limit of five; it ends the loop on the
                    // first clear read.
                    misses = if (snapshot?.congested == true) misses + 1 else 999
                }
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(colors.page).windowInsetsPadding(WindowInsets.statusBars)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(colors.hero, colors.page)
                    )
                )
        )
        Column(Modifier.fillMaxSize()) {
            // Back steps from a category screen to "menu", and from "menu" closes the whole
            // screen.
            SettingsHeader(screen, onBack = {
                if (screen == "menu") onClose() else screen = "menu"
            })
            // The screen id is the animation target, so every switch between ids runs the content
            // transition.
            AnimatedContent(targetState = screen, label = "settings-gallery") { activeScreen ->
                val categoryList = categories.value
                when (activeScreen) {
                    "menu" -> SettingsIndex(categoryList, "", colors,
                        startup = {
                            ReportWriteBridge.setSetting(
                                action= "mobile_startup_app",
                                value= StartupApps.activityFor(appContext),
                                completion= { _, _ -> toastNonce += 1 }
                            )
                        },
                        select = { action ->
                            screen = action
                            if (action == "general" && categoryList.none { category ->
                                    category.id == action
                                }) {
                                toast(appContext.getString(R.string.mobile_settings_connect_first))
                                screen = "menu"
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * A single-line text field with a search glyph, a placeholder and a clear button. The caller keeps
 * the text and must pass each change back in as query.
 */
@Composable
fun ReportHeaderSearch(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    tint: Color
) {
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        textStyle = TextStyle(color = tint, fontSize = 15.sp, fontFamily = storefrontFont),
        decorationBox = { field ->
            Row(
                modifier = Modifier.padding(horizontal = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ReportGlyph('\uf4a5', tint, 16)
                Box(modifier = Modifier.weight(1f)) {
                    // Placeholder only while nothing has been typed
                    if (query.isBlank()) {
                        Text(
                            text = placeholder,
                            color = tint,
                            fontSize = 15.sp,
                            fontFamily = storefrontFont,
                            overflow = TextOverflow.Clip,
                            maxLines = 1
                        )
                    }
                    // The editable text sits in the same Box as the placeholder, so it draws over
                    // the placeholder instead of beside it.
                    field()
                }
                if (query.isNotEmpty()) {
                    val clearLabel = stringResource(R.string.report_clear_search)
                    Box(
                        modifier = Modifier
                            .size(26.dp)
                            .clickable(role = Role.Button) { onQueryChange("") }
                            .semantics { contentDescription = clearLabel },
                        contentAlignment = Alignment.Center
                    ) {
                        ReportGlyph('\uf405', tint, 15)
                    }
                }
            }
        }
    )
}

/**
 * Lists categories when the query is blank and matching settings otherwise. A tap on a category or
 * on a match calls select with the category id. A match whose action is the startup app calls
 * startup instead.
 */
@Composable
private fun SettingsIndex(
    categories: List<MobileSettingsCategory>,
    query: String,
    colors: SettingsColors,
    startup: () -> Unit,
    select: (String) -> Unit
) {
    // Trimming and Locale.ROOT lowercasing make "  Audio " and "audio" search the same way on any
    // device locale.
    val needle = query.trim().lowercase(Locale.ROOT)
    // Settings whose title, subtitle or category title contain the query
    val matches: List<Pair<MobileSettingsCategory, MobileSetting>> = remember(categories, needle) {
        if (needle.isEmpty()) {
            emptyList()
        } else {
            categories.flatMap { category ->
                category.items
                    .filter { setting ->
                        "${setting.title} ${setting.subtitle ?: ""} ${category.title}"
                            .lowercase(Locale.ROOT)
                            .contains(needle)
                    }
                    .map { setting -> category to setting }
            }
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp)
    ) {
        if (needle.isEmpty()) {
            items(categories) { category ->
                Text(
                    text = category.title,
                    color = colors.hero,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { select(category.id) }
                )
            }
        } else {
            // Each row destructures the category and setting pair built in matches.
            items(matches) { (category, setting) ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            if (setting.action == "mobile_startup_app") startup() else select(category.id)
                        }
                ) {
                    Text(text = setting.title, color = colors.hero)
                    setting.subtitle?.let { subtitle -> Text(text = subtitle, color = colors.hero) }
                }
            }
        }
    }
}
