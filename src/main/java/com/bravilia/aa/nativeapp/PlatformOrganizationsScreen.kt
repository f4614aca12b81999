package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

const val PLATFORM_ORGANIZATIONS_ICON = '\uf8b5'

private const val PLATFORM_ORGANIZATION_NAME = "Название организации"

private val platformOrganizationActive = Color(0xFF34C759)

@Composable
fun PlatformOrganizationsScreen(
    screen: SessionScreen.PlatformOrganizations,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    // An open editor replaces this whole screen. The early return keeps this screen's BackHandler,
    // list and creation dialog out of composition while the editor is shown.
    screen.editor?.let { editor ->
        PlatformOrganizationEditorScreen(editor = editor, insets = insets, model = model)
        return
    }

    // System back calls closePlatformOrganizations() with no argument, the same as the header's
    // first callback. The header's second callback passes true instead.
    BackHandler { model.closePlatformOrganizations() }
    val dark = artDarkTheme()
    val text = if (dark) Color(0xFFF2F2F7) else Color.Black
    val muted = if (dark) Color(0xFFAEAEB2) else Color(0xFF636366)
    val card = if (dark) Color(0xFF1C1C1E) else Color.White
    val updatingId = screen.updatingOrganizationId
    // Header actions are disabled while loading, updating or creating an organization.
    val navBusy = screen.loading || updatingId != null || screen.create != null
    val progressColor = if (dark) Color(0xFF96BFE9) else Color(0xFF4A90D9)
    val backgroundColor = mobileHomeBackground(dark)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
            .padding(insets)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NoSalesReportHeader(
            stringResource(R.string.platform_organizations),
            PLATFORM_ORGANIZATIONS_ICON,
            null,
            { model.closePlatformOrganizations() },
            { model.closePlatformOrganizations(true) },
            action = {
                Row {
                    // Both header actions are disabled while navBusy is true, so a new create or
                    // refresh cannot start during a load, an update or an open creation.
                    PlatformOrganizationHeaderAction('\uF48B', "Новая организация", !navBusy, model::startPlatformOrganizationCreation)
                    PlatformOrganizationHeaderAction('\uF49A', stringResource(R.string.refresh_warehouse), !navBusy, model::refreshPlatformOrganizations)
                }
            },
        )
        val organizations = screen.entries
        // Loading is checked first, so the spinner shows even when older entries are still held.
        when {
            screen.loading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = progressColor,
                    strokeWidth = 2.dp,
                )
            }
            // A null list and an empty list show different messages: null gives the "unavailable"
            // text, an empty list gives the "empty" text.
            organizations.isNullOrEmpty() -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(
                        if (organizations == null) R.string.platform_organizations_unavailable
                        else R.string.platform_organizations_empty,
                    ),
                    color = text,
                    textAlign = TextAlign.Center,
                )
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                platformOrganizationsListContent(
                    screen = screen,
                    entries = organizations,
                    muted = muted,
                    card = card,
                    text = text,
                    dark = dark,
                    updatingId = updatingId,
                    model = model,
                )
            }
        }
    }

    // This is composed after the Column, so the dialog sits above the list. It is reached only
    // when no editor is open.
    screen.create?.let { creation -> PlatformOrganizationCreationDialog(creation, dark, model) }
}
