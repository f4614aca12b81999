/*
 * Draws one swipeable, long-press-expandable row of a no-sales list, plus an overlay card that
 * names an actor. The row keeps its own horizontal offset in an Animatable. That offset moves the
 * foreground card, decides whether the card counts as open, and reveals edit and delete buttons
 * drawn underneath. The caller owns the expanded state and receives all edit, delete, open and
 * collapse requests through callbacks. Each frame the card draws itself into a graphics layer. The
 * share, copy-image and save-image calls in the accessibility menu hand that layer and the screen
 * density to SessionViewModel.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Swipe actions exist only when the row is not read-only and at least one of canEdit or canDelete
 * is true. Otherwise dragging still moves the card, but nothing is drawn behind it and taps always
 * go to onRowClick.
 */
@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun NoSalesPositionRow(
    item: NoSalesWireRow,
    isLast: Boolean,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    onCollapse: () -> Unit,
    readOnly: Boolean,
    canEdit: Boolean,
    canDelete: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onRowClick: () -> Unit,
    onOpenProduct: (CatalogProduct) -> Unit,
    onAddToPos: () -> Unit,
    onOpenURL: (Boolean) -> Unit,
    listState: LazyListState,
    model: SessionViewModel,
    modifier: Modifier = Modifier,
) {
    val dark = artDarkTheme()
    val density = LocalDensity.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // revealPx is the distance in pixels the card moves left when fully open, and it is also the
    // drag threshold used below. scale is the density factor passed with the layer to every export
    // call.
    val revealPx = with(density) { REVEAL_WIDTH.toPx() }
    val scale = density.density
    val cardLayer = rememberGraphicsLayer()

    // Keyed by item.id, so when this slot shows a different item it starts closed at 0. Negative
    // values mean the card is pushed left.
    val offsetX = remember(item.id) { Animatable(0f) }
    // Counts as open only beyond half a pixel left of rest, so rounding leftovers near 0 do not
    // keep the row open.
    val isOpen = offsetX.value < -0.5f
    val needsSwipeActions = !readOnly && (canEdit || canDelete)
    // Built from product name and barcode, and used as the text for the share action.
    val shareText = stringResource(R.string.no_sales_position_a11y, item.productName, item.barcode)
    val actionsLabel = stringResource(R.string.no_sales_position_actions)

    // Only the accessibility custom action sets this to true; every menu item and the dismiss
    // request set it back to false.
    var showActions by remember { mutableStateOf(false) }
    val dismissActions: () -> Unit = { showActions = false }

    // Collapses the row, then opens the product while keeping the list position to return to.
    fun openProduct() {
        // Collapse runs before the model call, so the expanded panel is closed by the time the
        // product is opened.
        onCollapse()
        model.openNoSalesCardProduct(
            item,
            NoSalesListPosition(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset),
            onOpenProduct,
        )
    }

    // The share work runs in the composition's coroutine scope, and the menu closes at once
    // without waiting for it to finish.
    val share: () -> Unit = {
        scope.launch { model.shareNoSalesCard(context, shareText, item, cardLayer, scale) }
        dismissActions()
    }

    // When the row becomes expanded while swiped open, the card slides back to 0 in 200 ms. The
    // effect restarts only when expanded or needsSwipeActions change, and isOpen is read at that
    // moment.
    LaunchedEffect(expanded, needsSwipeActions) {
        if (expanded && isOpen && needsSwipeActions) {
            offsetX.animateTo(0f, tween(200))
        }
    }

    // The intrinsic minimum height gives the box the card's height, so the matchParentSize action
    // row and its fillMaxHeight buttons stretch to exactly that height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .width(0.dp)
            .height(IntrinsicSize.Min),
    ) {
        // Placed first inside the Box, so the action buttons are drawn beneath the card and show
        // only where the card has moved away.
        if (needsSwipeActions) {
            Row(
                modifier = Modifier.matchParentSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted spacer pushes the buttons against the right edge, the side the card
                // uncovers when dragged left.
                Spacer(Modifier.weight(1f))
                // Shared by the glyph and the label of both buttons.
                val textColor = if (dark) Color.White else Color(0xFF1A1A1E)
                // The edit button rounds its trailing corners by 8dp only when there is no delete
                // button beside it.
                if (canEdit) {
                    Column(
                        modifier = Modifier
                            .clickable(role = Role.Button) {
                                // Order is edit callback, then collapse of any expansion, then the
                                // card animates closed. All three run whatever onEdit does.
                                onEdit()
                                onCollapse()
                                scope.launch { offsetX.animateTo(0f, tween(200)) }
                            }
                            .fillMaxHeight()
                            .width(REVEAL_WIDTH)
                            .background(Color(0xFF3589F5), RoundedCornerShape(
                                topEnd = if (canDelete) 0.dp else 8.dp,
                                bottomEnd = if (canDelete) 0.dp else 8.dp,
                            )),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        ReportGlyph(FaGlyph.PEN, textColor, 20)
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = stringResource(R.string.no_sales_position_edit),
                            color = textColor,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = storefrontFont,
                        )
                    }
                }
                // Its trailing corners are rounded only when canEdit is false; otherwise they stay
                // square.
                if (canDelete) {
                    Column(
                        modifier = Modifier
                            .clickable(role = Role.Button) {
                                // Same sequence as the edit button: callback, collapse, then
                                // animate the card back to 0.
                                onDelete()
                                onCollapse()
                                scope.launch { offsetX.animateTo(0f, tween(200)) }
                            }
                            .fillMaxHeight()
                            .width(REVEAL_WIDTH)
                            .background(ExpiredRed, RoundedCornerShape(
                                topEnd = if (canEdit) 0.dp else 8.dp,
                                bottomEnd = if (canEdit) 0.dp else 8.dp,
                            )),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        ReportGlyph(FaGlyph.TRASH, textColor, 20)
                        Spacer(Modifier.height(2.dp))
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.stockman_product_detail_delete),
                            color = textColor,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = storefrontFont,
                        )
                    }
                }
            }
        }

        // The offset lambda reads offsetX during placement, so drag and animation frames move the
        // card without recomposing its contents.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .combinedClickable(
                    role = Role.Button,
                    onClick = {
                        if (isOpen && needsSwipeActions) {
                            scope.launch { offsetX.animateTo(0f, tween(200)) }
                        } else {
                            onRowClick()
                        }
                    },
                    onLongClick = onToggleExpand,
                )
                .draggable(
                    state = rememberDraggableState { delta ->
                        val next = offsetX.value + delta
                        // snapTo suspends, so each drag delta starts its own coroutine. next is
                        // computed from the offset at the moment the delta arrives.
                        scope.launch {
                            if (next < -revealPx) {
                                // Past the fully open point, only 20% of the overshoot is applied,
                                // which gives a rubber-band feel. For example, with revealPx 200
                                // and next -250, the offset becomes -200 + (-50 × 0.2) = -210.
                                offsetX.snapTo(-revealPx + (revealPx + next) * 0.2f)
                            } else {
                                offsetX.snapTo(next)
                            }
                        }
                    },
                    orientation = Orientation.Horizontal,
                    reverseDirection = false,
                    onDragStopped = {
                        scope.launch {
                            // On release, the card settles fully open if it is past half of
                            // revealPx, otherwise closed. With revealPx 200, -120 goes to -200 and
                            // -80 goes to 0, over 220 ms.
                            offsetX.animateTo(
                                if (offsetX.value < -revealPx / 2f) -revealPx else 0f,
                                tween(220),
                            )
                        }
                    },
                )
                .fillMaxWidth()
                .padding(horizontal = 10.dp)
                .padding(top = 4.dp)
                // Record the card into a graphics layer so it can be exported as an image.
                .drawWithContent {
                    // The layer is re-recorded on every draw and then drawn to screen, so it
                    // always holds the current card for export. It includes the background applied
                    // later in the chain, but not the outer padding applied before it.
                    cardLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(cardLayer)
                }
                .background(if (dark) Color(0xFF252529) else Color.White)
                .semantics {
                    // This is the only way to open the export menu. Returning true reports the
                    // action as handled.
                    customActions = listOf(CustomAccessibilityAction(actionsLabel) {
                        showActions = true
                        true
                    })
                }
                .semantics { traversalIndex = 0f },
        ) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Expanded or swiped-open rows, and every row in dark theme, use the light
                    // purple. Only a resting row in light theme uses PURPLE.
                    val quantityColor = when {
                        expanded || isOpen -> Color(0xFFBB86FC)
                        dark -> Color(0xFFBB86FC)
                        else -> PURPLE
                    }
                    // A fixed 40dp right-aligned slot keeps quantities of different digit counts
                    // lined up across rows.
                    Box(
                        modifier = Modifier.width(40.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        Text(
                            text = item.quantity.toString(),
                            color = quantityColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = storefrontFont,
                        )
                    }

                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                        Text(
                            text = item.productName,
                            color = if (dark) Color.White else PURPLE,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = storefrontFont,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Grams and price are derived from the item first and then combined into
                        // the label. Barcode, base price, that label and dose packaging are merged
                        // into one secondary line that is cut with an ellipsis.
                        val grams = noSalesGrams(item)
                        val price = noSalesPrice(item)
                        val gramsLabel = noSalesGramsLabel(item, grams, price)
                        Text(
                            text = noSalesSecondaryInfo(
                                barcode = item.barcode,
                                basePrice = item.basePrice,
                                gramsLabel = gramsLabel,
                                dosePackaging = item.dosePackaging,
                            ),
                            color = if (dark) Color.White.copy(alpha = 0.7f) else Color(0xFF8E8E93),
                            fontSize = 13.sp,
                            fontFamily = storefrontFont,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // The panel exists only while expanded. Its open-product callback goes through
                // openProduct, so collapse and capture of the scroll position happen before the
                // model call.
                if (expanded) {
                    PositionExpandedPanel(
                        item = item,
                        dark = dark,
                        expanded = true,
                        onCollapse = onCollapse,
                        onEdit = onEdit,
                        onDelete = onDelete,
                        canEdit = canEdit,
                        canDelete = canDelete,
                        onOpenProduct = { openProduct() },
                        onAddToPos = onAddToPos,
                        onOpenUrl = onOpenURL,
                        model = model,
                    )
                }

                // Every row except the last gets a 1dp divider inset 16dp, with 6dp of space above
                // and below.
                if (!isLast) {
                    val rowPad = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 6.dp)
                    val lineColor = if (dark) Color(0x1AFFFFFF) else Color(0x1A000000)
                    Box(modifier = rowPad.height(1.dp).background(lineColor))
                    Spacer(modifier = Modifier.height(6.dp))
                }
            }

            // Anchored inside the card box. Each item starts its model call in the scope and
            // closes the menu right away.
            DropdownMenu(expanded = showActions, onDismissRequest = dismissActions) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.no_sales_position_share)) },
                    onClick = share,
                )
                // Copy and save both read the same recorded cardLayer with the density scale, so
                // they export whatever the card last drew.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.no_sales_position_copy_image)) },
                    onClick = {
                        scope.launch { model.copyNoSalesCardImage(item, cardLayer, scale) }
                        dismissActions()
                    },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.no_sales_position_save_image)) },
                    onClick = {
                        scope.launch { model.saveNoSalesCardImage(item, cardLayer, scale) }
                        dismissActions()
                    },
                )
            }
        }
    }
}

/**
 * Covers its area with a 70% scrim in either theme and centers a card holding a red glyph tile, a
 * title and the actor's name. The caller's modifier decides size and placement.
 */
@Composable
private fun NoSalesOccupiedOverlay(
    actor: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val dark = artDarkTheme()
    val scrim = if (dark) Color.Black.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.7f)
    val labelColor = if (dark) Color.White else Color(0xFF1C1C1E)
    val subColor = if (dark) Color.White.copy(alpha = 0.7f) else Color(0xFF8E8E93)
    val accent = Color(0xFFEF4444)
    val cardShape = RoundedCornerShape(14.dp)
    val iconShape = RoundedCornerShape(12.dp)

    // The scrim is clickable as a whole, so a tap anywhere on the overlay, card included, calls
    // onClick.
    Box(
        modifier = modifier
            .background(scrim, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The card's shadow is tinted with the red accent, at 0.3 alpha in dark theme and 0.15 in
        // light.
        Column(
            modifier = Modifier
                .dropShadow(
                    shape = cardShape,
                    shadow = Shadow(
                        radius = 16.dp,
                        color = accent.copy(alpha = if (dark) 0.3f else 0.15f),
                        offset = DpOffset(0.dp, 4.dp),
                    ),
                )
                .background(
                    color = if (dark) Color(0xFF1C1C1E) else Color.White,
                    shape = cardShape,
                )
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 44dp icon tile with a red diagonal gradient and its own tinted shadow, placed
            // above the text.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .dropShadow(
                        shape = iconShape,
                        shadow = Shadow(
                            radius = 8.dp,
                            color = accent.copy(alpha = 0.4f),
                            offset = DpOffset(0.dp, 2.dp),
                        ),
                    )
                    .background(
                        Brush.linearGradient(listOf(accent, Color(0xFFDC2626))),
                        iconShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                ReportGlyph('\uf4c9', Color.White, 22)
            }
            Text(
                text = stringResource(R.string.no_sales_lock_title),
                color = labelColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
            // An empty or whitespace-only actor is replaced by the unknown-actor string.
            Text(
                text = actor.ifBlank { stringResource(R.string.no_sales_lock_unknown_actor) },
                color = subColor,
                fontSize = 13.sp,
                fontFamily = storefrontFont,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
