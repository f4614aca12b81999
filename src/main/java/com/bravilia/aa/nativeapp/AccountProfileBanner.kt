/*
 * Shows a banner at the top of the screen that says the account's profile changed, and slides it
 * in or out as the notice appears or clears. AccountProfileBanner handles timing and animation: it
 * starts a timeout for each notice and passes any non-null notice to ProfileNoticeCard.
 * ProfileNoticeCard builds the message from the notice's role and store fields and draws the card.
 * The timeout and a tap both call dismiss with the notice on screen, and the banner only hides
 * once the caller passes null.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Shared by the icon's circular backdrop and its glyph, at different alphas.
 */
private val accountProfileAccent = Color(0xFF6366F1)
/**
 * Easing curve used by both the slide-in and the slide-out.
 */
private val accountProfileMotion = CubicBezierEasing(0.215f, 0.610f, 0.355f, 1f)

@Composable
fun AccountProfileBanner(
    notice: AccountProfileNotice?,
    dark: Boolean,
    insets: PaddingValues,
    dismiss: (AccountProfileNotice) -> Unit,
) {
    // Auto-dismiss the notice after six seconds.
    LaunchedEffect(notice) {
        // The effect is keyed on notice, so a new notice cancels the pending delay and restarts
        // the count. Null returns at once, and nothing is dismissed.
        val current = notice ?: return@LaunchedEffect
        delay(6000L)
        // Passes the notice captured when this effect started, not whatever notice is current
        // later.
        dismiss(current)
    }

    // contentKey maps every notice to just shown or hidden, so replacing one notice with another
    // updates the card in place without sliding. The offset of -1.4 times the height puts the card
    // fully above its slot: an 80 px card starts at -112 px. The fade lasts 260 ms against the 360
    // ms slide, so it finishes first. clip = false lets the card and its shadow draw outside the
    // bounds while the size changes.
    AnimatedContent(
        targetState = notice,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = insets.calculateTopPadding()),
        transitionSpec = {
            (
                slideInVertically(
                    animationSpec = tween(360, easing = accountProfileMotion),
                    initialOffsetY = { size -> (-size * 1.4f).roundToInt() },
                ) + fadeIn(tween(260, easing = LinearEasing))
            ).togetherWith(
                slideOutVertically(
                    animationSpec = tween(360, easing = accountProfileMotion),
                    targetOffsetY = { size -> (-size * 1.4f).roundToInt() },
                ) + fadeOut(tween(260, easing = LinearEasing)),
            ).using(SizeTransform(clip = false))
        },
        label = "Account profile notice",
        contentKey = { it != null },
    ) { shown ->
        if (shown != null) {
            // During the exit animation, the outgoing content still receives its old non-null
            // notice, so the card stays drawn until it has slid away.
            ProfileNoticeCard(
                notice = shown,
                dark = dark,
                dismiss = dismiss,
            )
        }
    }
}

@Composable
private fun ProfileNoticeCard(
    notice: AccountProfileNotice,
    dark: Boolean,
    dismiss: (AccountProfileNotice) -> Unit,
) {
    // Adds the role line only when the notice carries a role.
    val roleDetail = notice.role?.let { role ->
        stringResource(R.string.account_profile_updated_role, rosterRole(role).label)
    }
    val storeDetail = notice.store?.let { store ->
        val name = store.ifEmpty { stringResource(R.string.account_profile_central_office) }
        stringResource(R.string.account_profile_updated_store, name)
    }
    val details = listOfNotNull(roleDetail, storeDetail)
    // With both fields set, the details read "role; store" inside one sentence. With neither, a
    // generic rights-changed message is shown.
    val message = if (details.isEmpty()) {
        stringResource(R.string.account_profile_updated_rights)
    } else {
        stringResource(
            R.string.account_profile_updated_details,
            details.joinToString("; "),
        )
    }
    val shape = RoundedCornerShape(14.dp)

    // Order matters here: the shadow comes before clip so it is not cut off, and the background
    // and border come after clip so they follow the rounded shape. The inner padding comes last so
    // the whole card stays tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 12.dp)
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 16.dp,
                    color = Color.Black.copy(alpha = if (dark) 0.35f else 0.12f),
                    offset = DpOffset(0.dp, 6.dp),
                ),
            )
            .clip(shape)
            .background(
                if (dark) Color(0xFF3E3F6C) else Color(0xFFDDDDFC),
            )
            .border(
                1.1.dp,
                if (dark) Color(0xCC3A3A3C) else Color(0x99D1D1D6),
                shape,
            )
            .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
            .clickable(
                role = Role.Button,
                onClick = { dismiss(notice) },
            )
            .padding(horizontal = 15.1.dp, vertical = 13.1.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 30 dp accent-tinted circle that is more opaque in dark mode.
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(accountProfileAccent.copy(alpha = if (dark) 0.42f else 0.30f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(
                symbol = '\uF748',
                color = accountProfileAccent,
                size = 19,
                Modifier,
                false,
            )
        }

        // The weight lets the text take the width left after the icon and the 10 dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.account_profile_updated),
                color = if (dark) Color(0xFFF2F2F7) else Color.Black,
                style = TextStyle(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = storefrontFont,
                ),
            )
            // Secondary text color, set apart from the bold title.
            Text(
                text = message,
                color = if (dark) Color(0xFFAEAEB2) else Color(0x993C3C43),
                style = TextStyle(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = storefrontFont,
                ),
            )
        }
    }
}
