package com.bravilia.aa.nativeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
private fun HomeProfile(
    screen: SessionScreen.Home,
    dark: Boolean,
    model: SessionViewModel,
    settings: () -> Unit,
    reconnect: () -> Unit,
    sync: () -> Unit
) {
    val profile = screen.session.profile
    val branding = LocalOrganizationBranding.current
    // An accent chosen in settings takes priority over branding. The id "blue" counts as no
    // choice, so branding or the defaults still apply. A missing or unknown setting also gives
    // null here.
    val themeAccent = mobileAccents.firstOrNull {
        it.id == LocalMobileSettings.current["appearance_accent"] && it.id != "blue"
    }
    // Priority is the settings accent, then the branding primary, then fixed defaults. In dark
    // mode the branding primary is moved 18% toward white.
    val highlight = when {
        themeAccent != null -> Color(themeAccent.color)
        branding?.primary != null -> Color(branding.primary).let {
            if (dark) mixHomeColor(it, Color.White, 0.18f) else it
        }
        else -> if (dark) Color(0xFF5B7CF0) else Color(0xFF2B54C7)
    }
    // The company color is dropped when it equals highlight. Otherwise both gradient ends would
    // get the same treatment and the card would show one flat color. In that case the bottom falls
    // back to a darkened highlight.
    val companyBase = branding?.accent
        ?.let { accent ->
            if (dark) mixHomeColor(Color(accent), Color.White, 0.14f) else Color(accent)
        }
        ?.takeIf { it != highlight }
    val topColor = if (dark) mixHomeColor(highlight, Color.Black, 0.34f) else highlight
    val bottomColor = if (companyBase != null) {
        if (dark) mixHomeColor(companyBase, Color.Black, 0.34f) else companyBase
    } else {
        // Without a company color, the bottom is highlight darkened 20% toward black in light mode
        // and 52% in dark mode. For example, a red channel of 0x2B (43) becomes about 34 in light
        // mode.
        mixHomeColor(highlight, Color.Black, if (dark) 0.52f else 0.20f)
    }
    val shape = RoundedCornerShape(24.dp)
    val translucent = Color.White.copy(alpha = if (dark) 0.13f else 0.17f)
    val translucentBorder = Color.White.copy(alpha = 0.20f)
    val softText = Color.White.copy(alpha = 0.74f)
    val settingsLabel = stringResource(R.string.mobile_settings)
    // For "  ann  marie smith ", trimming and splitting on runs of whitespace give three words,
    // and the first two give "AM". A blank name splits to one empty word with no first char, so
    // the result is "?".
    val initials = profile.fullName.trim()
        .split("\\s+".toRegex())
        .take(2)
        .mapNotNull { it.firstOrNull() }
        .joinToString("")
        .uppercase()
        .ifEmpty { "?" }
    val avatar = rememberChatAvatar(
        homeState = screen,
        employeeId = profile.id,
        avatarPath = profile.avatar,
        model = model
    )
    // Uses the device's local hour each time this recomposes. For example, 05:59 shows the night
    // greeting and 06:00 shows the morning one.
    val greetingRes = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 0..5 -> R.string.home_good_night
        in 6..11 -> R.string.home_good_morning
        in 12..17 -> R.string.home_good_afternoon
        else -> R.string.home_good_evening
    }

    // Modifier order matters here. The drop shadow comes before clip so the clip does not cut it
    // off. The clip comes before drawBehind so the gradient and the blob stay inside the rounded
    // corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 28.dp,
                    color = highlight.copy(alpha = if (dark) 0.28f else 0.34f),
                    offset = DpOffset(x = 0.dp, y = 14.dp)
                )
            )
            .clip(shape)
            .drawBehind {
                // With a company color, the top color holds for the first 60% of the run and then
                // blends into the company color. The run goes from 9.5%/20.5% to 90.5%/79.5% of
                // the card, and the color is held flat beyond those points. Without a company
                // color it is a plain two-stop diagonal over the whole card.
                val gradient = if (companyBase == null) {
                    Brush.linearGradient(listOf(topColor, bottomColor))
                } else {
                    Brush.linearGradient(
                        0f to topColor,
                        0.6f to topColor,
                        1f to bottomColor,
                        start = Offset(size.width * 0.095f, size.height * 0.205f),
                        end = Offset(size.width * 0.905f, size.height * 0.795f)
                    )
                }
                drawRect(gradient)

                // A soft highlight centred 50dp from the right and 40dp from the top, fading from
                // 16% white to transparent over 90dp.
                val blobCenter = Offset(size.width - 50.dp.toPx(), 40.dp.toPx())
                val radius = 90.dp.toPx()
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.16f), Color.Transparent),
                        center = blobCenter,
                        radius = radius
                    ),
                    radius = radius,
                    center = blobCenter
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The organization match ignores case. The watermark is drawn before the Column so it sits
        // under the content. matchParentSize keeps it from changing the card's size.
        if (profile.organization.equals("nash", ignoreCase = true)) {
            Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.BottomEnd) {
                Image(
                    painter = painterResource(R.drawable.logo_nash_hero),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.70f),
                    contentScale = ContentScale.Fit,
                    alignment = Alignment.BottomEnd,
                    alpha = 0.17f
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 66.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .background(Color.White.copy(alpha = 0.18f), CircleShape)
                        .border(1.5.dp, Color.White.copy(alpha = 0.40f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (avatar != null) {
                        Image(
                            bitmap = avatar,
                            contentDescription = null,
                            modifier = Modifier
                                .matchParentSize()
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text(
                            text = initials,
                            color = Color.White,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = stringResource(greetingRes),
                        color = softText,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // fill = false lets a long name shrink and ellipsize so the role badge
                        // stays visible, without stretching a short name.
                        Text(
                            text = profile.fullName,
                            modifier = Modifier.weight(1f, fill = false),
                            color = Color.White,
                            fontSize = 21.sp,
                            lineHeight = 24.sp,
                            letterSpacing = (-0.3).sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        homeRole(profile.role)?.let { role ->
                            Text(
                                text = stringResource(role),
                                modifier = Modifier
                                    .background(translucent, RoundedCornerShape(6.dp))
                                    .border(1.dp, translucentBorder, RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                lineHeight = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                        }
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                    // The 44dp box is the touch target around a 34dp visible button. It is aligned
                    // to the end so the button lines up with the version text below.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .semantics { contentDescription = settingsLabel }
                            .clickable(
                                enabled = !screen.isBusy,
                                role = Role.Button,
                                onClick = settings
                            ),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(translucent, RoundedCornerShape(10.dp))
                                .border(1.dp, translucentBorder, RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            ReportGlyph('\uf43d', Color.White, 19)
                        }
                    }

                    Text(
                        text = stringResource(R.string.home_version, "5.10.36"),
                        color = softText,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        maxLines = 1
                    )
                }
            }

            // The strip shows for users who can search, and always when offline so the reconnect
            // action can be reached.
            if (profile.canSearch || screen.offline) {
                val catalogActive = screen.catalogSyncPhase is LoginCatalogPhase.Exporting
                // Branch order sets the priority: offline, then catalog export, analytics
                // preparing, the analytics date (database wording when fromDatabase), the last
                // catalog sync date, and finally not-synced.
                val statusText = when {
                    screen.offline -> stringResource(R.string.offline)
                    screen.catalogSyncPhase is LoginCatalogPhase.Exporting ->
                        stringResource((screen.catalogSyncPhase as LoginCatalogPhase.Exporting).step.label)
                    screen.analyticsStatus.kind == NoSalesAnalyticsKind.Preparing ->
                        stringResource(R.string.home_analytics_preparing)
                    screen.analyticsStatus.fromDatabase && screen.analyticsStatus.date != null ->
                        stringResource(R.string.home_analytics_database_date, screen.analyticsStatus.date!!)
                    screen.analyticsStatus.date != null ->
                        stringResource(R.string.home_analytics_date_compact, screen.analyticsStatus.date!!)
                    // Uses a fixed day.month.year pattern with Locale.ROOT, so the digits do not
                    // depend on the user's locale. The time zone is still the device default.
                    screen.catalogSyncTime != null ->
                        stringResource(
                            R.string.home_synced,
                            SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(screen.catalogSyncTime))
                        )
                    else -> stringResource(R.string.home_not_synced)
                }
                // Follows the same priority as statusText. Analytics Stale and Current set the
                // color here even when the text comes from a later branch.
                val dotColor = when {
                    screen.offline -> Color(0xFFFF6259)
                    screen.catalogSyncPhase is LoginCatalogPhase.Exporting -> Color(0xFFFBBF24)
                    screen.analyticsStatus.kind == NoSalesAnalyticsKind.Preparing -> Color(0xFFFBBF24)
                    screen.analyticsStatus.kind == NoSalesAnalyticsKind.Stale -> Color(0xFFFF6259)
                    screen.analyticsStatus.kind == NoSalesAnalyticsKind.Current -> Color(0xFF34D399)
                    screen.catalogSyncTime != null -> Color(0xFF34D399)
                    else -> Color(0xFFFF6259)
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(translucent, RoundedCornerShape(12.dp))
                        .border(1.dp, translucentBorder, RoundedCornerShape(12.dp))
                        .padding(start = 11.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(dotColor, CircleShape)
                    )
                    Text(
                        text = statusText,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The label and the click action both switch on offline, so the spoken
                    // description matches what a tap does.
                    val actionLabel = stringResource(
                        if (screen.offline) R.string.retry_connection else R.string.sync_catalog
                    )
                    Box(
                        modifier = Modifier
                            .padding(end = 1.dp)
                            .size(30.dp)
                            .background(translucent, RoundedCornerShape(9.dp))
                            .border(1.dp, translucentBorder, RoundedCornerShape(9.dp))
                            .semantics { contentDescription = actionLabel }
                            .clickable(
                                enabled = !screen.isBusy,
                                role = Role.Button,
                                onClick = if (screen.offline) reconnect else sync
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner shows only during catalog export. Analytics preparing
                        // changes the text and dot but keeps the sync icon.
                        if (catalogActive) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            ReportGlyph('\uf4e3', Color.White, 20)
                        }
                    }
                }
            }
        }
    }

}

/**
 * Lowercases the role and looks for either substring. A match gives the promoter label. Anything
 * else, including an empty role, gives null and no badge.
 */
fun homeRole(role: String): Int? {
    val normalized = role.lowercase()
    return if (normalized.contains("промоут") || normalized.contains("promo")) {
        R.string.home_role_promoter
    } else {
        null
    }
}

/**
 * Mixes each channel in a straight line, with amount clamped to 0..1. Alpha is always 1, so
 * translucent inputs come out opaque. For example, red 0.2 mixed toward white by 0.18 gives 0.2 +
 * 0.8 × 0.18 = 0.344.
 */
private fun mixHomeColor(base: Color, target: Color, amount: Float): Color {
    val ratio = amount.coerceIn(0f, 1f)
    return Color(
        red = base.red + (target.red - base.red) * ratio,
        green = base.green + (target.green - base.green) * ratio,
        blue = base.blue + (target.blue - base.blue) * ratio,
        alpha = 1f
    )
}
