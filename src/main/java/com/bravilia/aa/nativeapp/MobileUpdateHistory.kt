/*
 * Shows an in-app update history built from a guide bundled in the app's assets. A tile opens a
 * screen that loads and parses guide.json off the main thread. The screen then moves from a
 * summary card, to a scrolling step-by-step guide, to one full-size screenshot. Which level is
 * open is held in two saved values, guide and selected, and both the back handler and the header
 * button unwind them in reverse. Figures are decoded from the same asset folder, at half
 * resolution for cards and at full resolution when opened.
 */
package com.bravilia.aa.nativeapp

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Asset folder holding guide.json and every figure image; readUpdateGuide and updateFigureBitmap
 * both resolve their paths under it.
 */
private const val guideDirectory = "culinary_shipment"

@Composable
fun UpdateHistoryTile(dark: Boolean, enabled: Boolean, open: () -> Unit) = with(kitchenColors(dark)) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 54.dp).clip(RoundedCornerShape(20.dp))
            .background(surface).border(0.6.dp, border, RoundedCornerShape(20.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = open)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph('\uF4BE', MaterialTheme.colorScheme.primary, 21)
        Text(stringResource(R.string.update_history), Modifier.weight(1f).padding(start = 11.dp, end = 8.dp), ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
        ReportGlyph('\uF3D3', secondary, 15)
    }
}

@Composable
fun MobileUpdateHistory(insets: PaddingValues, leave: () -> Unit) {
    val theme = kitchenColors(artDarkTheme()); val context = LocalContext.current; val assets = context.assets
    // selected stores the figure's file name, a String that rememberSaveable can keep, and the
    // figure object is looked up again from it on each composition.
    var guide by rememberSaveable { mutableStateOf(false) }; var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // index and offset hold the guide list position captured when a figure is opened, so back can
    // return the list to that spot.
    val list = rememberLazyListState(); val index = rememberSaveable { mutableIntStateOf(0) }; val offset = rememberSaveable { mutableIntStateOf(0) }
    // result stays null while loading, then holds a success or a failure; loading restarts only if
    // assets changes.
    val result by produceState<Result<UpdateGuide>?>(null, assets) { value = withContext(Dispatchers.IO) { loadUpdateGuideResult(assets) } }
    // The figure is found by scanning every step's figures for the saved file name; if none
    // matches, for example because the guide failed to load, figure is null and the screen falls
    // back to the guide or the summary.
    val guided = result?.getOrNull(); val figure = guided?.steps?.asSequence()?.flatMap { it.figures.asSequence() }?.find { it.file == selected }
    // The header title follows the deepest open level: screenshot before guide before summary.
    val label = if (selected != null) R.string.update_history_screenshot else if (guide) R.string.update_history_guide else R.string.update_history
    // Back closes the open screenshot first, then the guide, and only then leaves the screen.
    fun back() = if (selected != null) { list.requestScrollToItem(index.intValue, offset.intValue); selected = null } else if (guide) { list.requestScrollToItem(0); guide = false } else leave()
    BackHandler(onBack = ::back)

    Column(Modifier.fillMaxSize().background(theme.background).padding(insets)) {
        Box(Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.Center) {
            Text(stringResource(label), Modifier.padding(horizontal = 48.dp, vertical = 5.dp).semantics { heading() }, theme.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont, textAlign = TextAlign.Center)
            val backLabel = stringResource(R.string.back)
            Box(Modifier.align(Alignment.CenterStart).size(44.dp).clickable(role = Role.Button, onClick = ::back).semantics { contentDescription = backLabel }, contentAlignment = Alignment.Center) {
                ReportGlyph('\uF3CF', Color(if (theme.dark) 0xFF0A84FF else 0xFF007AFF), 29)
            }
        }
        // A null result shows a spinner and a failed result shows the unavailable text; while the
        // full-size bitmap is still decoding, updateFigureBitmap yields null and nothing is drawn
        // below the header.
        if (guided == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { if (result == null) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(stringResource(R.string.update_history_unavailable), color = theme.ink) }
        else if (figure != null) updateFigureBitmap(figure, 1).value?.let { ZoomableReportPhoto(it, figure.caption, 1f) }
        else if (guide) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            LazyColumn(Modifier.widthIn(max = 650.dp).fillMaxWidth(), list, PaddingValues(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 24.dp)) {
                item { GuideText(guided.title, theme.ink, 34, 41, Modifier.semantics { heading() }, FontWeight.Bold); GuideText(guided.note, theme.ink, 16, 20, Modifier.padding(top = 14.dp)) }
                // Steps are numbered from 1, so the step at index 0 shows as "1. " followed by its
                // title.
                guided.steps.forEachIndexed { number, step -> item { GuideText("${number + 1}. ${step.title}", theme.ink, 18, 23, Modifier.padding(top = 24.dp).semantics { heading() }, FontWeight.SemiBold); GuideText(step.text, theme.ink, 16, 20, Modifier.padding(top = 8.dp)) }
                    // Figure items are keyed by file name, and LazyColumn needs unique keys, so
                    // the same file name twice in the guide would fail. The click records the
                    // first visible item and its offset before setting selected, which back later
                    // uses to restore the list.
                    step.figures.forEach { item(key = it.file) { Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.TopCenter) { UpdateFigureCard(it, theme.secondary) { index.intValue = list.firstVisibleItemIndex; offset.intValue = list.firstVisibleItemScrollOffset; selected = it.file } } } } }
                item { GuideText(guided.footer, theme.secondary, 13, 17, Modifier.padding(top = 24.dp)) }
            }
        } else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // Tapping the summary card opens the guide.
            Row(Modifier.widthIn(max = 650.dp).fillMaxWidth().padding(start = 20.dp, top = 32.dp, end = 20.dp).heightIn(min = 50.dp).clip(RoundedCornerShape(10.dp)).background(theme.surface).clickable(role = Role.Button) { guide = true }.padding(start = 28.dp, top = 10.dp, end = 14.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Date and summary are joined by a newline into one text, so together they share
                // the four-line limit.
                Column(Modifier.weight(1f)) { GuideText(guided.update, theme.ink, 16, 20, weight = FontWeight.SemiBold, maxLines = 2); GuideText("${guided.date}\n${guided.summary}", theme.secondary, 14, 17, Modifier.padding(top = 2.dp, end = 8.dp), maxLines = 4) }
                ReportGlyph('\uF3D3', theme.secondary, 14)
            }
        }
    }
}

@Composable
private fun GuideText(text: String, color: Color, size: Int, height: Int, modifier: Modifier = Modifier, weight: FontWeight = FontWeight.Normal, maxLines: Int = Int.MAX_VALUE) =
    Text(text, modifier, color, fontSize = size.sp, fontWeight = weight, lineHeight = height.sp, fontFamily = storefrontFont, maxLines = maxLines, overflow = TextOverflow.Ellipsis, letterSpacing = 0.sp)

@Composable
private fun UpdateFigureCard(figure: UpdateFigure, caption: Color, open: () -> Unit) {
    // Sample 2 decodes at half width and half height, e.g. a 1200x2600 png becomes a 600x1300
    // bitmap.
    val image by updateFigureBitmap(figure, 2)
    Column(Modifier.widthIn(max = 310.dp).fillMaxWidth()) {
        // The box keeps a 0.45 width-to-height ratio, e.g. 310dp wide gives about 689dp tall, and
        // Fit keeps the whole image inside it. Until decoding finishes the box stays empty but can
        // still be tapped.
        Box(Modifier.fillMaxWidth().aspectRatio(0.45f).clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button, onClick = open).semantics { contentDescription = figure.caption }, contentAlignment = Alignment.TopStart) {
            image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        }
        GuideText(figure.caption, caption, 13, 17, Modifier.padding(top = 6.dp))
    }
}

@Composable
private fun updateFigureBitmap(figure: UpdateFigure, sample: Int): State<ImageBitmap?> {
    val assets = LocalContext.current.assets
    return produceState<ImageBitmap?>(null, assets, figure, sample) {
        // decodeStream returns null when it cannot decode the data; the !! turns that into an
        // exception that runCatching catches, just as it catches a missing asset, so any failure
        // yields null instead of a crash.
        value = withContext(Dispatchers.IO) { runCatching { assets.open("$guideDirectory/${figure.file}").use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }!!.asImageBitmap() }.getOrNull() }
    }
}

/**
 * Reads the whole guide at once. A missing key, a wrong type or an invalid figure name throws
 * JSONException, and errors from opening the asset propagate too, so no partial guide is ever
 * returned.
 */
internal fun AssetManager.readUpdateGuide(): UpdateGuide {
    val json = open("$guideDirectory/guide.json").bufferedReader().use { JSONObject(it.readText()) }
    val steps = json.getJSONArray("steps").objects().map { step ->
        val figures = step.getJSONArray("figures").objects().map { item ->
            val file = item.getString("file")
            // Only plain bundled file names are accepted, so no path can leave the guide folder.
            if (!file.matches(Regex("[a-z0-9-]+[.]png"))) throw JSONException("Invalid bundled figure filename")
            // For example, "step-2.png" reaches this line, while "../x.png" or "Step.png" was
            // already rejected above.
            UpdateFigure(file, item.getString("caption"))
        }
        UpdateStep(step.getString("title"), step.getString("text"), figures)
    }
    // The constructor arguments are positional, so this order (update, date, summary, title, note,
    // steps, footer) must match UpdateGuide's parameters.
    return UpdateGuide(json.getString("update"), json.getString("date"), json.getString("summary"), json.getString("title"), json.getString("note"), steps, json.getString("footer"))
}

/**
 * Each element must be a JSON object, or getJSONObject throws JSONException; an empty array gives
 * an empty list.
 */
private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
