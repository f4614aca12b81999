/*
 * Draws the home-screen card that offers an app update, or draws nothing when the given
 * AppUpdateState has no target. A beta-channel target changes the accent colours, the header text
 * and the body: beta gets a compact version line with an optional changelog, while other channels
 * get an icon tile, a title, a caption and a current-to-next version row. Under either body, the
 * downloading flag chooses between a progress bar with its caption and a tappable action button.
 * An optional error line follows, then a browser-download link that is hidden while downloading.
 * The composable keeps no state of its own, and taps go only to the two callbacks passed in.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.R

@Composable
fun HomeAppUpdateBanner(
    state: AppUpdateState,
    dark: Boolean,
    action: () -> Unit,
    browserDownload: () -> Unit,
) {
    // The early return emits no UI, so callers can place the banner unconditionally, and every
    // later branch can rely on a non-null target.
    val target = state.target ?: return
    // This one flag drives the colours, the header text, the padding, the body layout and the
    // button wording below.
    val beta = target.channel == AppUpdateChannel.Beta
    // accent and accent2 form the gradient pair, and accent alone also tints the border, the
    // header strip, the progress bar and the link.
    val accent = if (beta) Color(0xFF8B5CF6) else Color(0xFF34D399)
    val accent2 = if (beta) Color(0xFF7C3AED) else Color(0xFF10B981)
    // Text colours follow the dark flag only, not the channel.
    val textColor = if (dark) Color(0xFFF2F2F7) else Color.Black
    val muted = if (dark) Color(0xFFAEAEB2) else Color(0xFF6E6E73)
    val shape = RoundedCornerShape(24.dp)
    // Clipping before the background keeps the gradient inside the rounded corners, and the border
    // reuses the same shape so its outline matches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(accent.copy(alpha = .10f), accent2.copy(alpha = .05f))
                )
            )
            .border(1.5.dp, accent.copy(alpha = .40f), shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The full-width header strip adds a 15% accent tint on top of the card's own gradient.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(accent.copy(alpha = .15f))
                .padding(horizontal = 24.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReportGlyph(0xf527.toChar(), accent, size = 22)
            // Beta shows the fixed text BETA, and every other channel shows the localized
            // resource.
            Text(
                if (beta) "BETA" else stringResource(R.string.app_update_available),
                color = accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = storefrontFont,
                letterSpacing = .8.sp,
            )
        }
        // Beta uses tighter padding and spacing because its body holds at most two texts.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (beta) 18.dp else 29.dp,
                    vertical = if (beta) 16.dp else 34.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(if (beta) 8.dp else 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (beta) {
                Text(
                    stringResource(R.string.app_update_beta, target.version),
                    color = textColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = storefrontFont,
                )
                // The changelog line appears only when the value is non-null.
                target.changelog?.let {
                    Text(it, color = muted, fontSize = 14.sp, fontFamily = storefrontFont)
                }
            } else {
                // This is a 96dp rounded tile filled with the full-strength accent gradient, with
                // a white glyph centred on it.
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(29.dp))
                        .background(Brush.linearGradient(listOf(accent, accent2))),
                    contentAlignment = Alignment.Center,
                ) {
                    ReportGlyph(0xf527.toChar(), Color.White, size = 50)
                }
                Text(
                    stringResource(R.string.app_update_title),
                    color = textColor,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = storefrontFont,
                    letterSpacing = (-.3).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 31.sp,
                )
                Text(
                    stringResource(R.string.app_update_caption),
                    color = muted,
                    fontSize = 18.sp,
                    fontFamily = storefrontFont,
                    textAlign = TextAlign.Center,
                    lineHeight = 25.sp,
                )
                // Passing the shape to background rounds only the fill and does not clip the
                // children; the fill is textColor at 5% in dark mode and 3% in light mode.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            textColor.copy(alpha = if (dark) .05f else .03f),
                            RoundedCornerShape(17.dp),
                        )
                        .padding(horizontal = 12.dp, vertical = 17.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The current side is muted for both label and value, while the next side
                    // draws its version in accent so the target stands out.
                    UpdateVersionLabel(
                        stringResource(R.string.app_update_current),
                        reportedAppVersion,
                        muted,
                        muted,
                    )
                    ReportGlyph(0xf50a.toChar(), accent.copy(alpha = .60f), size = 24)
                    UpdateVersionLabel(
                        stringResource(R.string.app_update_next),
                        target.version,
                        muted,
                        accent,
                    )
                }
            }
            // While downloading, both the action button and the browser link are replaced by
            // progress feedback.
            if (state.downloading) {
                // A non-null progress gives a determinate bar that reads the fraction through the
                // lambda. let returns the non-null Unit, so the elvis branch runs only when
                // progress is null, and it then shows an indeterminate bar.
                state.progress?.let {
                    LinearProgressIndicator(
                        progress = { it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(7.dp)
                            .clip(RoundedCornerShape(6.dp)),
                        color = accent,
                    )
                } ?: LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(7.dp)
                        .clip(RoundedCornerShape(6.dp)),
                    color = accent,
                )
                Text(
                    state.progress?.let {
                        // The fraction becomes a whole percent by truncation, so 0.426 gives 42.6,
                        // which shows as 42, and 0.999 shows as 99.
                        stringResource(R.string.app_update_progress, (it * 100).toInt())
                    } ?: stringResource(R.string.app_update_downloading),
                    color = accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = storefrontFont,
                )
            } else {
                // The button turns green once a downloaded file exists and otherwise uses the
                // accent. It calls the same action callback in both cases, so the caller must
                // choose between install and download.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(17.dp))
                        .background(if (state.file != null) Color(0xFF22C55E) else accent)
                        .clickable(role = Role.Button, onClick = action)
                        .padding(horizontal = 12.dp, vertical = 17.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(
                            when {
                                // The file checks come before the plain beta check, so a
                                // downloaded beta shows the beta-install text instead of
                                // beta-download; all four combinations of file and beta are
                                // covered.
                                state.file != null && beta -> R.string.app_update_beta_install
                                state.file != null -> R.string.app_update_install
                                beta -> R.string.app_update_beta_download
                                else -> R.string.app_update_download
                            }
                        ),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = storefrontFont,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // error holds a string resource id, and it is shown whether or not a download is
            // running.
            state.error?.let {
                Text(
                    stringResource(it),
                    color = if (dark) Color(0xFFFF453A) else Color(0xFFEF4444),
                    fontSize = 14.sp,
                    fontFamily = storefrontFont,
                    textAlign = TextAlign.Center,
                )
            }
            // The browser fallback appears only when no download is in progress, sitting under the
            // button and any error line.
            if (!state.downloading) {
                Text(
                    stringResource(R.string.app_update_browser_download),
                    modifier = Modifier
                        .clickable(role = Role.Button, onClick = browserDownload)
                        .padding(10.dp),
                    color = accent,
                    fontSize = 14.sp,
                    fontFamily = storefrontFont,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Stacks a small label over a bold version string 5dp apart. The label always takes the muted
 * colour, and the version takes the separate value colour so the caller can highlight one side.
 */
@Composable
private fun UpdateVersionLabel(
    label: String,
    version: String,
    muted: Color,
    value: Color,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(label, color = muted, fontSize = 14.sp, fontFamily = storefrontFont)
        // The raw version is inserted into the app_update_version format resource, not shown on
        // its own.
        Text(
            stringResource(R.string.app_update_version, version),
            color = value,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = storefrontFont,
        )
    }
}
