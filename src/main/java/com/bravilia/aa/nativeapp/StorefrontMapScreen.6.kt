/*
 * Builds the details sheet for one storefront map cell: a drag handle, title and subtitle, an
 * optional note, a grid of five stat cards, an optional owner line, a photo strip and a list of
 * menu actions. Most values come from the cell's match storefront first and fall back to the
 * optional report's items, with a dash shown when neither has the value. The caller owns the
 * sheet's height, scroll and drag state and passes them in, so resizing the sheet is handled
 * outside this code through the nested scroll connection and the drag state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Start colour of the gradient behind the first menu action; the gradient ends on a darker fixed
 * green.
 */
private val mapAccent = Color(0xFF6DA544)

@Composable
internal fun ColumnScope.StorefrontMapDetailsContent(
    cell: StorefrontMapCell,
    sheetHeight: Dp,
    resizeOnScroll: NestedScrollConnection,
    scrollState: ScrollState,
    dragState: DraggableState,
    colors: StorefrontColors,
    report: StorefrontReport?,
    bottomPadding: Dp,
    model: SessionViewModel,
    backgroundColor: Color,
    revenueColor: Color,
    menuActions: List<StorefrontMenuAction>
) {

    // A null entry has two effects: the subtitle gets the unlisted label, and the photo strip is
    // hidden even when the report has photos.
    val element = cell.element
    val match = cell.match
    val entry = match?.storefront

    // The column has a fixed height and scrolls inside it. nestedScroll wraps verticalScroll, so
    // the resizeOnScroll connection receives the scroll deltas the inner scroll dispatches and can
    // consume them before or after the content moves.
    Column(
        Modifier
            .fillMaxWidth()
            .height(sheetHeight)
            .nestedScroll(resizeOnScroll)
            .verticalScroll(scrollState)
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 24.dp)
    ) {

        // Sheet grab handle
        Box(
            Modifier
                .fillMaxWidth()
                .height(4.dp)
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical
                ),
            contentAlignment = Alignment.Center
        ) {
            // The visible pill is 38 by 4 dp, but the surrounding full-width 4 dp box is what
            // receives the vertical drags for dragState.
            Box(
                Modifier
                    .size(width = 38.dp, height = 4.dp)
                    .background(
                        Color(0xFFC7C7CC),
                        RoundedCornerShape(2.dp)
                    )
            )
        }

        Text(
            text = element.title,
            modifier = Modifier.padding(top = 12.dp),
            color = colors.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = storefrontFont,
            lineHeight = 27.sp
        )

        // Null parts are dropped and the rest are joined with a middle dot. For example, length "3
        // m", 4 shelves and a listed entry give two parts; if all three parts are null the
        // subtitle is an empty string but the Text still takes its space.
        val subtitle = listOfNotNull(
            element.length,
            element.shelves?.let {
                stringResource(R.string.storefront_map_shelves, it)
            },
            if (entry == null) stringResource(R.string.storefront_map_unlisted)
            else null
        ).joinToString(" · ")
        Text(
            text = subtitle,
            modifier = Modifier.padding(top = 4.dp),
            color = colors.secondary,
            fontSize = 13.sp,
            fontFamily = storefrontFont,
            lineHeight = 19.sp
        )
        // mapEntryNote returns a nullable value, and the note row with its glyph is only composed
        // when that value is non-null.
        mapEntryNote(cell)?.let { note ->
            Row(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .background(backgroundColor, RoundedCornerShape(10.dp))
                    .padding(horizontal = 11.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier.size(15.dp),
                    contentAlignment = Alignment.Center
                ) {
                    ReportGlyph('\uf44c', colors.secondary, 15)
                }
                Text(
                    text = note,
                    modifier = Modifier.weight(1f),
                    color = colors.secondary,
                    fontSize = 12.5.sp,
                    fontFamily = storefrontFont,
                    lineHeight = 16.25.sp
                )
            }
        }

        // Report items are deduplicated by article here, and this list feeds the article count and
        // revenue fallbacks. The face fallback on the next lines sums over all report items,
        // duplicates included. With items A(price 100, faces 2), A(100, 3) and B(50, 1) and no
        // match, the code gives 2 articles, 6 faces and 150 revenue.
        val visibleItems = report?.items?.distinctBy { it.article }
        val articleCount = match?.storefront?.articles ?: visibleItems?.size
        val faceCount = match?.storefront?.faces ?: report?.items?.sumOf { it.faces }
        // An empty report gives null revenue rather than zero, so the card shows a dash instead of
        // "0 ₽".
        val revenue = match?.storefront?.revenue
            ?: visibleItems?.takeIf { it.isNotEmpty() }
                ?.sumOf { it.price }

        // The order of this list sets the grid layout. Processing and employee share the first
        // row, article count and faces fill the second, and revenue sits alone on the third.
        val stats = listOf(
            R.string.storefront_map_processing to
                (match?.storefront?.recordedAt?.let(::storefrontDateLabel)
                    ?: "—"),
            R.string.storefront_map_employee to
                (match?.storefront?.author ?: "—"),
            R.string.storefront_map_article_count to
                (articleCount?.toString() ?: "—"),
            R.string.storefront_map_faces to
                (faceCount?.toString() ?: "—"),
            R.string.storefront_map_revenue to
                (revenue?.let { "%.0f ₽".format(Locale.ROOT, it) }
                    ?: "—")
        )

        // Stats grid, two cards per row
        Column(
            modifier = Modifier.padding(top = 16.dp, bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Five stats chunk into rows of 2, 2 and 1.
            stats.chunked(2).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each card takes weight 1, and aspectRatio 2.6 derives its height from its
                    // width, so every card in a row has the same size.
                    row.forEach { (labelRes, value) ->
                        val featured =
                            labelRes == R.string.storefront_map_processing ||
                            labelRes == R.string.storefront_map_employee
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(2.6f)
                                .background(
                                    backgroundColor,
                                    RoundedCornerShape(10.dp)
                                )
                                .padding(
                                    horizontal = 11.dp,
                                    vertical = 8.dp
                                ),
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = stringResource(labelRes),
                                color = colors.secondary,
                                fontSize = 11.sp,
                                fontFamily = storefrontFont,
                                lineHeight = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(Modifier.height(2.dp))
                            // Only the revenue value takes revenueColor. The value, like the
                            // label, is cut to one line with an ellipsis.
                            Text(
                                text = value,
                                color =
                                    if (labelRes == R.string.storefront_map_revenue) {
                                        revenueColor
                                    } else {
                                        colors.ink
                                    },
                                fontSize =
                                    if (featured) 13.5.sp else 17.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = storefrontFont,
                                lineHeight =
                                    if (featured) 17.sp else 21.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // The last row holds a single card, and this spacer takes the empty second
                    // weight so that card stays half width instead of stretching across the row.
                    if (row.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // A null owner shows nothing. A blank owner still shows a line, using the unknown-lock
        // label, in a fixed amber colour.
        cell.owner?.let { owner ->
            Text(
                text = owner.ifBlank {
                    stringResource(R.string.storefront_lock_unknown)
                },
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFFF59E0B),
                fontSize = 13.sp
            )
        }

        // All three conditions must hold. Entry and report are also passed to each photo item, so
        // this check keeps both non-null inside the block.
        if (
            entry != null &&
            report != null &&
            report.photos.isNotEmpty()
        ) {
            // The heading count comes from the size of report.photos, which is the same list the
            // row below renders.
            Text(
                text = stringResource(
                    R.string.storefront_map_photo_count,
                    report.photos.size
                ),
                modifier = Modifier.padding(
                    start = 0.dp,
                    top = 16.dp,
                    end = 0.dp,
                    bottom = 8.dp
                ),
                color = colors.secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
                lineHeight = 17.sp
            )
            // Each photo is drawn by StorefrontMapPhotoItem, which receives the photo name, the
            // storefront entry, the session model and the report.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by position, not by name, so duplicate photo names do not
                // collide as keys.
                itemsIndexed(
                    report.photos,
                    key = { index, _ -> index }
                ) { _, name ->
                    StorefrontMapPhotoItem(
                        name,
                        entry,
                        model,
                        report
                    )
                }
            }
        }

        // Menu actions; the first one is highlighted
        Column(
            modifier = Modifier.padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Index 0 is the primary action. An empty list leaves this column with no rows, and a
            // single action is styled as primary.
            menuActions.forEachIndexed { index, action ->
                val primary = index == 0

                // A brush exists only for the primary row, and the background branch below checks
                // for it.
                val brush =
                    if (primary) {
                        Brush.horizontalGradient(
                            listOf(
                                mapAccent,
                                Color(0xFF5B9139)
                            )
                        )
                    } else {
                        null
                    }

                // The background is applied before clickable and padding, so the ripple and tap
                // area cover the whole rounded row. heightIn keeps the content at least 20 dp
                // tall.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (brush != null) {
                                Modifier.background(
                                    brush,
                                    RoundedCornerShape(12.dp)
                                )
                            } else {
                                Modifier.background(
                                    backgroundColor,
                                    RoundedCornerShape(12.dp)
                                )
                            }
                        )
                        .clickable(
                            role = Role.Button,
                            onClick = action.open
                        )
                        .padding(
                            horizontal = 14.dp,
                            vertical = 13.dp
                        )
                        .heightIn(min = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(
                        10.dp,
                        if (primary) {
                            Alignment.CenterHorizontally
                        } else {
                            Alignment.Start
                        }
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The glyph colour follows the title: white on the gradient, and ink on the
                    // plain background.
                    ReportGlyph(
                        action.icon,
                        if (primary) Color.White else colors.ink,
                        18
                    )
                    Text(
                        text = action.title,
                        color =
                            if (primary) {
                                Color.White
                            } else {
                                colors.ink
                            },
                        fontSize = 14.sp,
                        fontWeight =
                            if (primary) {
                                FontWeight.Bold
                            } else {
                                FontWeight.SemiBold
                            },
                        fontFamily = storefrontFont,
                        lineHeight = 20.sp
                    )
                }
            }
        }
    }
}
