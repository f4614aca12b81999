/*
 * Decides which connection status banner, if any, to show for the current session and draws it as
 * an animated card at the top of the screen. AccountConnectionBanner merges the default network,
 * the account-offline flag and this session's socket status into one ConnectionBanner value held
 * in remembered state. A LaunchedEffect both picks that value and runs its hide timer.
 * ConnectionBannerCard draws the chosen value, and AnimatedContent slides it in and out.
 */
package com.bravilia.aa.nativeapp

import android.net.ConnectivityManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

/**
 * Shows a banner for network availability ([ConnectivityManager]) and the account socket
 * ([AccountSocketStatus]). Connected and restored banners hide after a few seconds; a disconnected
 * banner hides after 30 seconds unless the account itself is offline. Nothing is shown without a
 * session or for a platform-root profile.
 */
@Composable
fun AccountConnectionBanner(
    session: Session?,
    accountOffline: Boolean,
    socketStatus: AccountSocketStatus?,
    dark: Boolean,
    insets: PaddingValues
) {
    if (session == null || session.profile.isPlatformRoot) return
    val context = LocalContext.current
    // The manager is looked up once per context; a null network from the flow below is treated as
    // having no connection at all.
    val connectivity = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
    // Seeding with activeNetwork gives the first composition a real value before
    // defaultNetworkChanges emits anything.
    val network by remember(connectivity) { defaultNetworkChanges(connectivity) }.collectAsStateWithLifecycle(initialValue = connectivity.activeNetwork)
    // Identity comparison drops a status that belongs to a different session object, so it counts
    // as no socket at all.
    val activeSocket = socketStatus?.takeIf { it.session === session }
    val profile = session.profile
    // All three states are keyed on organization and id, so switching profile clears the banner,
    // the interruption flag and the snapshot together.
    var visible by remember(profile.organization, profile.id) { mutableStateOf<ConnectionBanner?>(null) }
    var interrupted by remember(profile.organization, profile.id) { mutableStateOf(false) }
    var socketBeforeLoss by remember(profile.organization, profile.id) { mutableStateOf<AccountSocketStatus?>(null) }
    // Keying on network != null rather than on the network itself means moving between two live
    // networks does not restart the effect; any restart cancels a pending delay below.
    LaunchedEffect(network != null, accountOffline, activeSocket) {
        if (network == null || accountOffline) {
            // The socket is captured only on the first loss, so repeated restarts while still
            // interrupted keep the pre-loss status.
            if (!interrupted) socketBeforeLoss = activeSocket
            interrupted = true
        }
        visible = when {
            network == null -> ConnectionBanner.Offline
            // Branch order matters: Offline wins first. The identity test keeps the banner on
            // Disconnected after the network returns until a new status object arrives, e.g. loss
            // with S1 connected, network back, still S1, so Disconnected; S2 connected gives
            // Restored.
            accountOffline || activeSocket?.connected == false || interrupted && activeSocket === socketBeforeLoss -> ConnectionBanner.Disconnected
            activeSocket?.connected == true -> if (interrupted) ConnectionBanner.Restored else ConnectionBanner.Connected
            // Reached only when interrupted with no status for this session while a snapshot is
            // still held.
            interrupted -> ConnectionBanner.Disconnected
            else -> null
        }
        // Offline and null set no timer, so Offline stays until the network key changes.
        when (visible) {
            ConnectionBanner.Connected,
            ConnectionBanner.Restored -> {
                // Clearing the interruption before the delay means a restart during the 3 seconds
                // is judged as a fresh, uninterrupted state.
                interrupted = false
                socketBeforeLoss = null
                delay(3_000)
                visible = null
            }
            ConnectionBanner.Disconnected -> {
                // The flag stays set after the 30-second hide, so a later connected status still
                // shows Restored instead of Connected.
                interrupted = true
                if (!accountOffline) {
                    delay(30_000)
                    visible = null
                }
            }
            else -> Unit
        }
    }

    // contentKey collapses every banner to one key, so only appearing and disappearing animate; a
    // change between two banners swaps the content without sliding. The negative offsets slide the
    // card in from above and back up, and clip = false stops the size change from cutting off the
    // shadow.
    AnimatedContent(
        targetState = visible,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = insets.calculateTopPadding()),
        transitionSpec = {
            (slideInVertically(tween(360)) { -it } +
                fadeIn(tween(260))).togetherWith(
                slideOutVertically(tween(360)) { -it } +
                    fadeOut(tween(260))
            ).using(SizeTransform(clip = false))
        },
        contentKey = { it != null },
        label = "Account connection"
    ) { banner -> banner?.let { ConnectionBannerCard(it, dark) } }
}

/** One status card: the banner accent tinted over the palette's card colour, with a drop shadow,
 * a hairline border and a polite live region. */
@Composable
private fun ConnectionBannerCard(banner: ConnectionBanner, dark: Boolean) {
    val palette = TaskPalette(dark)
    // The same value serves as the horizontal inner padding, so the text sits in line with the
    // corner curve.
    val cornerRadius = 14f
    val shape = RoundedCornerShape(Dp(cornerRadius))
    // Light mode uses one tint for every banner; dark mode tints more strongly, and a little more
    // again for Offline and Disconnected.
    val tintOpacity = if (!dark) 0.22f else when (banner) {
        ConnectionBanner.Offline, ConnectionBanner.Disconnected -> 0.34f
        else -> 0.32f
    }
    // For an opaque card colour, a dark Offline card is 34% accent over 66% card.
    val cardFill = banner.accent.copy(alpha = tintOpacity).compositeOver(palette.card)
    // Modifier order matters: the outer padding leaves a margin for the shadow, the shadow is
    // drawn before the fill, and the inner padding follows the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12f.dp, top = 8f.dp, end = 12f.dp)
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 16f.dp,
                    color = Color.Black.copy(alpha = if (dark) 0.35f else 0.12f),
                    offset = DpOffset(0f.dp, 6f.dp)
                )
            )
            .background(cardFill, shape)
            .border(1f.dp, palette.muted.copy(alpha = if (dark) 0.28f else 0.20f), shape)
            .padding(horizontal = cornerRadius.dp, vertical = 12f.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(10f.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Round glyph badge tinted with the banner accent.
        Box(
            modifier = Modifier
                .size(30f.dp)
                .background(banner.accent.copy(alpha = if (dark) 0.42f else 0.30f), CircleShape),
            contentAlignment = Alignment.Center
        ) { ReportGlyph(banner.glyph, banner.accent, 19) }
        // Title and subtitle stack 1 dp apart, with the subtitle in the muted palette colour below
        // the bold title.
        Column(verticalArrangement = Arrangement.spacedBy(1f.dp)) {
            Text(stringResource(banner.title), color = palette.ink, fontSize = 14f.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont, lineHeight = 18f.sp)
            Text(stringResource(banner.subtitle), color = palette.muted, fontSize = 12f.sp, fontWeight = FontWeight.Medium, fontFamily = storefrontFont, lineHeight = 15f.sp)
        }
    }
}
