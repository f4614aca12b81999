package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One organization card: title, code or database line, activity toggle or progress indicator,
// and a settings hint.
@Composable
private fun PlatformOrganizationRow(
    organization: PlatformOrganization,
    surface: Color,
    ink: Color,
    detail: Color,
    dark: Boolean,
    enabled: Boolean,
    updating: Boolean,
    open: () -> Unit,
    activeChanged: (Boolean) -> Unit,
) {
    // With no databaseName this falls back to the code-only string; otherwise code and database
    // share one line.
    val secondary = organization.databaseName
        ?.let { database -> stringResource(R.string.platform_organization_database, organization.code, database) }
        ?: stringResource(R.string.platform_organization_code, organization.code)
    // Clip comes before background and clickable so the fill and ripple follow the rounded
    // corners, and padding comes after so the whole card, padding included, is the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 86.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(surface)
            .clickable(enabled = enabled, role = Role.Button, onClick = open)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text all leftover width, pushing the toggle and glyph to the end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                organization.title,
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
            Text(
                secondary,
                color = detail,
                fontSize = 13.sp,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
            Text(
                "Нажмите для настроек →",
                Modifier.padding(top = 4.dp),
                color = platformOrganizationTertiary(dark),
                fontSize = 12.sp,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp,
            )
        }
        // While a save is in flight the toggle is swapped for a spinner, so the switch cannot be
        // flipped again until updating clears; the fixed 59×39 box keeps the trailing slot from
        // collapsing.
        if (updating) {
            Box(Modifier.size(width = 59.dp, height = 39.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(20.dp).semantics { contentDescription = "Сохранение" },
                    color = platformOrganizationActive,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // The toggle gets the same enabled flag, so a disabled row blocks both opening
            // settings and changing activity.
            MobileToggle(
                "Организация активна",
                organization.active,
                enabled,
                dark,
                platformOrganizationActive,
                activeChanged,
            )
        }
        ReportGlyph('\uf3d3', platformOrganizationTertiary(dark), 16, Modifier, false)
    }
}

/**
 * Shared by spinner and toggle so both show the same active colour.
 */
private val platformOrganizationActive = Color(0xFF34C759)
