/*
 * Draws an animated weather backdrop: WeatherSky turns a weather code and daylight flag into a
 * SkyMood, paints a vertical gradient, then stacks a Canvas and the caller's content on top. The
 * Canvas draws its layers in a fixed order, stars or sun first, then clouds, then rain or snow, so
 * later layers cover earlier ones. Star and precipitation positions are fractions of the canvas
 * size, taken from two fixed lists and scaled on each draw. One looping phase drives both the star
 * twinkle and the falling precipitation.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.sin

// Fixed star map so the sky is identical on every app launch.
private val stars = listOf(
    Offset(0.08f, 0.06f),
    Offset(0.19f, 0.14f),
    Offset(0.31f, 0.05f),
    Offset(0.44f, 0.11f),
    Offset(0.57f, 0.04f),
    Offset(0.66f, 0.16f),
    Offset(0.79f, 0.08f),
    Offset(0.90f, 0.13f),
    Offset(0.14f, 0.22f),
    Offset(0.37f, 0.24f),
    Offset(0.61f, 0.26f),
    Offset(0.85f, 0.21f),
    Offset(0.25f, 0.33f),
    Offset(0.72f, 0.31f),
    Offset(0.50f, 0.19f),
)

// Fixed rain/snow columns keep weather animation cheap and deterministic.
private val precipitation = listOf(
    Offset(0.04f, 0.00f), Offset(0.12f, 0.37f), Offset(0.20f, 0.72f),
    Offset(0.28f, 0.15f), Offset(0.36f, 0.54f), Offset(0.44f, 0.89f),
    Offset(0.52f, 0.28f), Offset(0.60f, 0.63f), Offset(0.68f, 0.06f),
    Offset(0.76f, 0.45f), Offset(0.84f, 0.81f), Offset(0.92f, 0.22f),
    Offset(0.08f, 0.58f), Offset(0.32f, 0.93f), Offset(0.56f, 0.11f),
    Offset(0.80f, 0.66f), Offset(0.16f, 0.84f), Offset(0.64f, 0.40f),
)

/**
 * Sky backdrop for the given weather [code] and [daylight]: a three-stop gradient, then stars or a
 * sun, clouds and rain/snow drawn on a canvas, with [content] on top. The phase animation only runs
 * at night or in wet weather. [compact] draws smaller stars, no sun and only two clouds.
 */
@Composable
fun WeatherSky(
    code: Int,
    daylight: Boolean,
    compact: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val mood = SkyMood.from(code, daylight)
    // A clear night puts the middle colour at the exact centre; every other mood pushes it
    // slightly lower.
    val middleStop = if (mood.night && !mood.wet) 0.5f else 0.55f

    // Only stars and precipitation move.
    val animate = mood.night || mood.wet
    // The target is 2 so that snow, which moves at half speed, still finishes a whole fall before
    // the phase jumps back to 0. Rain at speed 1 completes two falls per 8 s loop, and the star
    // twinkle completes two cycles. Both wrap without a visible jump.
    val phase = if (animate) {
        rememberInfiniteTransition(label = "weatherSky").animateFloat(
            initialValue = 0f,
            targetValue = 2f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 8_000, easing = LinearEasing)),
            label = "weatherPhase",
        )
    } else null

    // The clip keeps overhanging shapes inside the box. The first cloud starts 30% left of the
    // edge, and the sun glow reaches 0.78 + 0.42 widths to the right. The gradient reads entries 0
    // to 2, so mood.gradient needs at least three colours.
    Box(
        modifier
            .clipToBounds()
            .background(
                Brush.verticalGradient(
                    0.0f to mood.gradient[0],
                    middleStop to mood.gradient[1],
                    1.0f to mood.gradient[2],
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.matchParentSize()) {
            // The phase is read inside the draw lambda, so each animation frame only redraws the
            // canvas instead of recomposing WeatherSky. Static moods draw once with progress 0.
            val p = phase?.value ?: 0f

            // Stars are drawn at night even in compact mode. A compact daytime sky gets no sun,
            // and therefore nothing in this slot.
            if (mood.night) drawWeatherStars(p, compact) else if (!compact) drawWeatherSun(1f - mood.cloudiness)
            // Clouds are skipped below 10% cloudiness.
            if (mood.cloudiness >= 0.1f) drawWeatherClouds(mood, compact)

            if (mood.wet) drawWeatherPrecipitation(mood, p)
        }
        content()
    }
}

private fun DrawScope.drawWeatherStars(progress: Float, compact: Boolean) {
    stars.forEachIndexed { index, s ->
        val twinkle = 0.55f + 0.20f * sin(2f * Math.PI * ((progress + index / stars.size.toFloat()) % 1f)).toFloat()
        val radius = (if (compact) 0.9f else 1.3f).dp.toPx()
        drawCircle(
            color = Color.White.copy(alpha = twinkle),
            radius = radius,
            center = Offset(s.x * size.width, s.y * size.height),
        )
    }
}

private fun DrawScope.drawWeatherSun(strength: Float) {
    // The sun's strength falls as cloudiness rises. Above 0.9 cloudiness the strength drops below
    // 0.1 and the sun is not drawn.
    if (strength < 0.1f || size.width == 0f) return
    val center = Offset(size.width * 0.78f, size.height * 0.12f)
    val r = size.width * 0.42f
    // This is the soft glow. With cloudiness 0.4 the strength is 0.6, so the centre alpha is 0.33.
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to Color(0xFFFFF3C4).copy(alpha = strength * 0.55f),
            0.45f to Color(0xFFFFE07A).copy(alpha = strength * 0.12f),
            1.0f to Color.Transparent,
            center = center, radius = r,
        ),
        radius = r, center = center,
    )
    // This is the solid disk, 5.5% of the width in radius. At strength 0.6 its alpha is 0.51.
    drawCircle(
        color = Color(0xFFFFF6D8).copy(alpha = strength * 0.85f),
        radius = size.width * 0.055f, center = center,
    )
}

private fun DrawScope.drawWeatherClouds(mood: SkyMood, compact: Boolean) {
    if (size.width == 0f || size.height == 0f) return
    // Night clouds are drawn about half as bright as day clouds.
    val alpha = mood.cloudiness * if (mood.night) 0.07f else 0.13f
    // Compact mode spreads the clouds over the full height. Otherwise they stay in the top 55%.
    val coverage = if (compact) size.height else size.height * 0.55f
    cloud(Offset(-size.width * 0.3f, coverage * 0.5f), Size(size.width * 1.1f, coverage * 0.9f), alpha)
    cloud(Offset(size.width * 0.3f, coverage * 0.65f), Size(size.width * 1.0f, coverage * 0.75f), alpha)
    if (!compact) cloud(Offset(0f, coverage * 0.25f), Size(size.width * 0.7f, coverage * 0.5f), alpha * 0.7f)
}

private fun DrawScope.cloud(origin: Offset, bounds: Size, alpha: Float) {
    // The centre is relative to the oval's own box, so it is shifted by origin below.
    val center = Offset(bounds.width / 2f, bounds.height / 2f)
    // The gradient fades to transparent at half the shorter side, and the default clamp mode keeps
    // it transparent beyond that. A wide oval therefore shows a round puff rather than its full
    // outline.
    drawOval(
        brush = Brush.radialGradient(
            0.0f to Color.White.copy(alpha = alpha),
            0.55f to Color.White.copy(alpha = alpha * 0.45f),
            1.0f to Color.Transparent,
            center = origin + center,
            radius = min(bounds.width, bounds.height) / 2f,
        ),
        topLeft = origin,
        size = bounds,
    )
}

// Rain falls as short slanted strokes, snow as slower drifting dots; heavy weather uses every column.
private fun DrawScope.drawWeatherPrecipitation(mood: SkyMood, progress: Float) {
    // Lighter weather uses only the first 11 columns of the list.
    val count = if (mood.heavy) precipitation.size else 11
    val streak = Color.White.copy(alpha = if (mood.snow) 0.55f else 0.35f)
    val length = 12.dp.toPx()

    for (index in 0 until count) {
        val point = precipitation[index]
        val speed = if (mood.snow) 0.5f else 1.0f
        // Adding the column's y spreads the drops down the sky. With speed 1 a rain column makes
        // one full fall every 4 s.
        val fall = (progress * speed + point.y) % 1f
        val x = point.x * size.width
        // Fall 0 puts y one streak length above the top, and fall 1 puts it one length below the
        // bottom, so drops enter and leave off screen. With height 200 px and length 36 px, fall
        // 0.5 gives 0.5 × 272 − 36 = 100.
        val y = fall * (size.height + length * 2f) - length
        if (mood.snow) {
            // Snow dot with a slight horizontal drift.
            val drift = sin(2f * Math.PI * fall + index).toFloat() * 6.dp.toPx()
            drawCircle(color = streak, radius = 1.8.dp.toPx(), center = Offset(x + drift, y))
        } else {
            // Each streak slants 2 dp to the left as it falls.
            drawLine(
                color = streak,
                start = Offset(x, y),
                end = Offset(x - 2.dp.toPx(), y + length),
                strokeWidth = 1.1.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}
