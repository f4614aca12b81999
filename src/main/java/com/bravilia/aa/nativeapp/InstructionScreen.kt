/*
 * Renders a paged instruction flow: InstructionScreen clamps the step from the Instruction screen
 * state to a lesson in instructionLessons, then stacks a header with a page counter, an animated
 * progress bar, a scrollable lesson body and the bottom paging buttons. InstructionLessonContent
 * draws the lesson's gradient icon and title, then hands each block to InstructionLessonBlock,
 * which maps every InstructionBlock variant to a styled row built from the small helpers further
 * down. All navigation is delegated to SessionViewModel. The header, the system back gesture and
 * the bottom buttons call its close, step and complete methods. Practice buttons pass the chosen
 * store together with the body's current scroll position, and the body's scroll state starts from
 * screen.scrollOffset.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Main accent in this file: the counter badge, the start of the progress gradient, feature icons,
 * the highlight box and the "Далее" button all use it.
 */
internal val instructionIndigo = Color(0xFF6366F1)
private val instructionPurple = Color(0xFF8B5CF6)
private val instructionGreen = Color(0xFF22C55E)
private val instructionBlue = Color(0xFF3B82F6)

@Composable
fun InstructionScreen(
    screen: SessionScreen.Instruction,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    val lessons = instructionLessons
    // Clamps an out-of-range step instead of failing: with 5 lessons, a step of -1 shows lesson 0
    // and a step of 9 shows lesson 4. coerceIn throws if instructionLessons is empty, so the list
    // must hold at least one lesson.
    val lessonIndex = screen.step.coerceIn(lessons.indices)
    val lesson = lessons[lessonIndex]
    val last = lessonIndex == lessons.lastIndex
    val p = InstructionPalette(artDarkTheme())
    // The 1f makes this float division, so the bar is never empty. With 5 lessons, index 0 gives
    // 0.2 and index 4 gives 1.0.
    val progress = (lessonIndex + 1f) / lessons.size
    // Only the drawn width animates over 300 ms when the step changes. The accessibility semantics
    // below report the target value directly.
    val progressAnimation = animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(300),
        label = "Instruction progress",
    )
    // System back leaves the whole instruction rather than stepping back a page; that is the job
    // of the "Назад" button.
    BackHandler(onBack = model::closeInstruction)
    ProvideTextStyle(
        TextStyle(
            fontFamily = storefrontFont,
            letterSpacing = 0.sp,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(p.page)
                .padding(insets),
        ) {
            Box(Modifier.padding(horizontal = 16.dp)) {
                // Back and home both close the instruction. The extra action is the "n / total"
                // badge, whose tint is stronger in dark theme (0.2 alpha vs 0.1).
                NoSalesReportHeader(
                    title = "Инструкция",
                    symbol = '\uf3e8',
                    count = "Отсутствие продаж",
                    back = model::closeInstruction,
                    home = model::closeInstruction,
                    font = storefrontFont,
                    extraAction = {
                        Text(
                            "${lessonIndex + 1} / ${lessons.size}",
                            Modifier
                                .background(
                                    instructionIndigo.copy(if (p.dark) 0.2f else 0.1f),
                                    RoundedCornerShape(8.dp),
                                )
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            color = p.indigo,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 16.sp,
                        )
                    },
                    titleWeight = FontWeight.Bold,
                    subtitleWeight = FontWeight.Normal,
                    subtitleLetterSpacing = 0.sp,
                )
            }
            // Grey 3 dp track. Its semantics expose the unanimated progress on a 0..1 range with
            // no discrete steps.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 6.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(if (p.dark) Color(0xFF2C2C2E) else Color(0xFFE5E5EA))
                    .semantics { progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f, 0) },
            ) {
                // The filled part takes the animated fraction of the track's width, so 0.4 fills
                // 40% with the indigo-to-purple gradient.
                Box(
                    Modifier
                        .fillMaxWidth(progressAnimation.value)
                        .height(3.dp)
                        .background(
                            Brush.horizontalGradient(listOf(instructionIndigo, instructionPurple)),
                            RoundedCornerShape(1.5.dp),
                        ),
                )
            }
            // Each lesson gets its own fade-in and scroll state
            key(lessonIndex) {
                // Starts fully transparent. Because it sits inside key(lessonIndex), a new
                // Animatable is made on every page change, so each lesson fades in again.
                val entranceAlpha = remember { Animatable(0f) }
                // The offset is only the initial position for this lesson's key instance. Later
                // changes to screen.scrollOffset on the same lesson do not move the scroll.
                val scrollState = rememberScrollState(screen.scrollOffset)
                // A Unit key runs once per key instance, so the fade runs once per lesson shown
                // and is not re-triggered by recompositions.
                LaunchedEffect(Unit) { entranceAlpha.animateTo(1f) }
                // weight(1f) gives the body all height left between the progress bar and the
                // button row, so only this part scrolls. The last lesson gets extra top padding
                // (40 dp instead of 16 dp).
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .graphicsLayer { alpha = entranceAlpha.value }
                        .verticalScroll(scrollState)
                        .padding(start = 20.dp, top = if (last) 40.dp else 16.dp, end = 20.dp, bottom = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // scrollState.value is read when the practice button is clicked, not when the
                    // lambda is built, so the position sent to the model is the current one.
                    InstructionLessonContent(
                        lesson = lesson,
                        p = p,
                        onPractice = { store -> model.openInstructionPractice(store, scrollState.value) },
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // "Назад" appears only from the second lesson on. On the first lesson the forward
                // button fills the row alone through its weight.
                if (lessonIndex > 0) {
                    InstructionPageButton(
                        "Назад",
                        Modifier.weight(1f),
                        if (p.dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7),
                        if (p.dark) p.body else p.muted,
                        model::previousInstructionStep,
                    )
                }
                // On the last lesson the same slot becomes a green "Завершить" that calls
                // completeInstruction instead of nextInstructionStep.
                InstructionPageButton(
                    if (last) "Завершить" else "Далее",
                    Modifier.weight(1f),
                    if (last) instructionGreen else instructionIndigo,
                    Color.White,
                    if (last) model::completeInstruction else model::nextInstructionStep,
                )
            }
        }
    }
}

@Composable
private fun InstructionLessonContent(
    lesson: InstructionLesson,
    p: InstructionPalette,
    onPractice: (InstructionStore) -> Unit,
) {
    // A non-null completionSubtitle selects the completion layout: an 80 dp icon with 24 dp
    // corners, the subtitle, and blocks drawn without a card. Otherwise the icon is 56 dp and the
    // blocks sit in a shadowed card.
    val completionSubtitle = lesson.completionSubtitle
    // The icon's shadow and gradient take their colours from the lesson's start and end ints
    // through instructionColor, so the shadow matches the gradient start at 30% alpha.
    Box(
        Modifier
            .size(if (completionSubtitle != null) 80.dp else 56.dp)
            .dropShadow(
                RoundedCornerShape(if (completionSubtitle != null) 24.dp else 16.dp),
                Shadow(if (completionSubtitle != null) 12.dp else 7.4.dp, instructionColor(lesson.start).copy(alpha = .3f), offset = DpOffset(0.dp, if (completionSubtitle != null) 8.dp else 4.dp)),
            )
            .background(
                Brush.horizontalGradient(listOf(instructionColor(lesson.start), instructionColor(lesson.end))),
                RoundedCornerShape(if (completionSubtitle != null) 24.dp else 16.dp),
            ),
        contentAlignment = Alignment.Center,
    ) { ReportGlyph(lesson.glyph, Color.White, if (completionSubtitle != null) 40 else 26) }
    Spacer(Modifier.height(if (completionSubtitle != null) 24.dp else 16.dp))
    Text(
        lesson.title,
        Modifier.semantics { heading() },
        color = p.title,
        fontSize = 22.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = (-.5).sp,
        textAlign = TextAlign.Center,
        lineHeight = 27.sp,
    )
    if (completionSubtitle != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            completionSubtitle,
            color = if (p.dark) p.muted else Color(0xFF8E8E93),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(24.dp))
        Column(Modifier.fillMaxWidth()) {
            // The same block list is drawn here as in the card branch; only the surrounding
            // container differs.
            lesson.blocks.forEach { block -> InstructionLessonBlock(block, p, onPractice) }
        }
    } else {
        Spacer(Modifier.height(20.dp))
        // Card shadow is much darker in dark theme (0.3 vs 0.06 alpha) so it stays visible on the
        // dark page.
        Column(
            Modifier
                .fillMaxWidth()
                .dropShadow(RoundedCornerShape(20.dp), Shadow(9.7.dp, Color.Black.copy(alpha = if (p.dark) .3f else .06f), offset = DpOffset(0.dp, 6.dp)))
                .background(p.card, RoundedCornerShape(20.dp))
                .padding(20.dp),
        ) {
            lesson.blocks.forEach { block -> InstructionLessonBlock(block, p, onPractice) }
        }
    }
}

@Composable
private fun InstructionLessonBlock(
    block: InstructionBlock,
    p: InstructionPalette,
    onPractice: (InstructionStore) -> Unit,
) {
    // One branch per block kind. Divider is matched as a single object without "is"; every other
    // branch reads fields from its subtype.
    when (block) {
        is InstructionBlock.Text -> Text(
            block.text,
            color = p.body,
            fontSize = 15.sp,
            lineHeight = 22.5.sp,
        )
        is InstructionBlock.Section -> Text(
            block.title,
            Modifier
                .padding(top = 16.dp, bottom = 8.dp)
                .semantics { heading() },
            color = p.title,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 19.sp,
        )
        is InstructionBlock.Space -> Spacer(Modifier.height(block.dp.dp))
        is InstructionBlock.Feature -> Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Arguments are box size 36, corner radius 10 and glyph size 18, with a tinted
            // background alpha that depends on the theme.
            InstructionIcon(block.glyph, instructionIndigo, 36, 10, 18, if (p.dark) .15f else .08f)
            Text(
                block.text,
                Modifier.weight(1f),
                color = if (p.dark) Color.White else Color(0xFF374151),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
            )
        }
        is InstructionBlock.Bullet -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // 6 dp indigo dot, pushed down 7 dp so it sits beside the first line of the bullet
            // text rather than at the top edge.
            Box(Modifier.padding(top = 7.dp).size(6.dp).background(p.indigo, CircleShape))
            Text(
                block.text,
                Modifier.weight(1f),
                color = p.body,
                fontSize = 14.sp,
                lineHeight = 19.6.sp,
            )
        }
        is InstructionBlock.Highlight -> InstructionHighlight(block.text, p)
        is InstructionBlock.Navigation -> Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 28 dp square that holds the step number, tinted blue.
            Box(
                Modifier
                    .size(28.dp)
                    .background(instructionBlue.copy(if (p.dark) .2f else .1f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    block.number,
                    color = instructionBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp,
                )
            }
            InstructionDetail(block.title, block.subtitle, p, Modifier.weight(1f))
        }
        // Thin connector between Navigation rows. A 13 dp start padding plus half of the 2 dp
        // width puts it at 14 dp, the centre of the 28 dp number box above.
        InstructionBlock.Divider -> Box(
            Modifier
                .padding(start = 13.dp)
                .width(2.dp)
                .height(16.dp)
                .background(instructionBlue.copy(if (p.dark) .3f else .15f)),
        )
        is InstructionBlock.Explanation -> Row(
            Modifier.padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The block's own colour int drives both the icon tint and its background.
            InstructionIcon(block.glyph, instructionColor(block.color), 30, 8, 16, if (p.dark) .15f else .1f)
            InstructionDetail(block.title, block.detail, p, Modifier.weight(1f))
        }
        is InstructionBlock.Option -> {
            // One colour tints the fill, the border and the icon, at different alphas. Dark theme
            // uses stronger alphas, e.g. fill 0.08 vs 0.05.
            val color = instructionColor(block.color)
            val shape = RoundedCornerShape(12.dp)
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(color.copy(if (p.dark) .08f else .05f), shape)
                    .border(1.dp, color.copy(if (p.dark) .15f else .1f), shape)
                    .padding(13.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                InstructionIcon(block.glyph, color, 32, 8, 18, if (p.dark) .2f else .15f)
                // Passing true selects the emphasized detail style: bold title, muted detail and a
                // 2 dp gap.
                InstructionDetail(block.title, block.detail, p, Modifier.weight(1f), true)
            }
        }
        is InstructionBlock.Gesture -> {
            val color = instructionColor(block.color)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    Modifier.size(36.dp).background(color.copy(if (p.dark) .15f else .1f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge shows the label up to its first space; a label "A B" shows "A",
                    // and a label with no space shows whole. The full label is repeated as the
                    // title beside it.
                    Text(
                        block.label.substringBefore(' '),
                        color = color,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 20.sp,
                    )
                }
                InstructionDetail(block.label, block.detail, p, Modifier.weight(1f))
            }
        }
        is InstructionBlock.OpenStore -> InstructionPracticeButton(block.label, null, block.start, block.end) { onPractice(block.store) }
        is InstructionBlock.Store -> InstructionPracticeButton(block.store.title, block.subtitle, block.start, block.end) { onPractice(block.store) }
        is InstructionBlock.Tip -> InstructionTip(block.glyph, block.text, p)
    }
}

/**
 * Indigo-tinted callout with a fixed leading glyph, used for Highlight blocks.
 */
@Composable
private fun InstructionHighlight(text: String, p: InstructionPalette) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(instructionIndigo.copy(if (p.dark) .1f else .05f), RoundedCornerShape(12.dp))
            .border(1.dp, instructionIndigo.copy(if (p.dark) .2f else .15f), RoundedCornerShape(12.dp))
            .padding(15.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ReportGlyph('\uF6DE', p.indigo, 18)
        Text(
            text,
            Modifier.weight(1f),
            color = p.indigo,
            fontSize = 13.sp,
            lineHeight = 18.2.sp,
        )
    }
}

/**
 * Tinted rounded square with a centred glyph. Size, corner radius and glyph size are plain ints
 * turned into dp here, and alpha applies only to the background so the glyph keeps full colour.
 */
@Composable
private fun InstructionIcon(glyph: Char, color: Color, size: Int, radius: Int, glyphSize: Int, alpha: Float) {
    Box(Modifier.size(size.dp).background(color.copy(alpha), RoundedCornerShape(radius.dp)), contentAlignment = Alignment.Center) {
        ReportGlyph(glyph, color, glyphSize)
    }
}

/**
 * Title-over-detail pair used by Navigation, Explanation, Option and Gesture rows. emphasized
 * switches weight, detail colour, line height and spacing.
 */
@Composable
private fun InstructionDetail(title: String, detail: String, p: InstructionPalette, modifier: Modifier, emphasized: Boolean = false) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(if (emphasized) 2.dp else 0.dp)) {
        Text(
            title,
            color = p.detailTitle,
            fontSize = 14.sp,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.SemiBold,
            lineHeight = 18.sp,
        )
        Text(
            detail,
            color = if (emphasized) p.muted else p.detail,
            fontSize = 12.sp,
            lineHeight = if (emphasized) 16.8.sp else 15.6.sp,
        )
    }
}

/**
 * Gradient practice button. A null subtitle selects a centred single-line layout with tighter
 * horizontal padding and a slightly stronger shadow. Otherwise title and subtitle stack in a
 * weighted column. The trailing glyph is drawn in both cases.
 */
@Composable
private fun InstructionPracticeButton(title: String, subtitle: String?, from: Int, to: Int, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .dropShadow(RoundedCornerShape(14.dp), Shadow(if (subtitle == null) 7.4.dp else 6.3.dp, instructionColor(from).copy(alpha = if (subtitle == null) .3f else .25f), offset = DpOffset(0.dp, 4.dp)))
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(instructionColor(from), instructionColor(to))))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = if (subtitle == null) 10.dp else 16.dp, vertical = if (subtitle == null) 14.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(if (subtitle == null) 8.dp else 12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (subtitle == null) {
            Text(
                title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    title,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 19.sp,
                )
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = .7f),
                    fontSize = 12.sp,
                    lineHeight = 15.sp,
                )
            }
        }
        ReportGlyph('\uF50A', Color.White, 16)
    }
}

/**
 * Card-coloured tip row with a green leading glyph and a light shadow that is stronger in dark
 * theme.
 */
@Composable
private fun InstructionTip(glyph: Char, text: String, p: InstructionPalette) {
    Row(
        Modifier
            .fillMaxWidth()
            .dropShadow(RoundedCornerShape(12.dp), Shadow(5.2.dp, Color.Black.copy(alpha = if (p.dark) .2f else .04f), offset = DpOffset(0.dp, 2.dp)))
            .background(p.card, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph(glyph, instructionGreen, 18)
        Text(
            text,
            Modifier.weight(1f),
            color = if (p.dark) p.body else p.muted,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Paging button. The caller supplies the weight modifier, fill, text colour and action, so the
 * same shape serves "Назад", "Далее" and "Завершить".
 */
@Composable
private fun InstructionPageButton(title: String, modifier: Modifier, fill: Color, text: Color, onClick: () -> Unit) {
    Row(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(fill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            title,
            color = text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 17.25.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * ORs in a full alpha byte so a 24-bit int becomes an opaque colour, e.g. 0x22C55E becomes
 * 0xFF22C55E. Any alpha bits already in rgb are forced to 0xFF.
 */
private fun instructionColor(rgb: Int): Color = Color(0xFF000000.toInt() or rgb)
