/*
 * Renders the culinary administration editor as a column: a header, a scrolling list of settings
 * rows, and a pinned footer with errors, a reload action and the save button, plus a confirmation
 * panel once a save has succeeded. It reads the `administration` snapshot and the session's
 * `culinaryAccess` flow, and sends every user action back to `SessionViewModel`: close, reload,
 * save and dismiss-saved. Flags on `administration` (`loading`, `saving`, `saved`, `error`,
 * `settings`) decide what is enabled and shown.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun CulinaryAdministrationScreen(
    administration: SessionScreen.CulinaryAdministration,
    insets: PaddingValues,
    model: SessionViewModel,
) {
    // While the saved panel is showing, system back only dismisses the panel and keeps the editor
    // open. Otherwise back closes the editor.
    BackHandler {
        if (administration.saved) {
            model.dismissCulinaryAdministrationSaved()
        } else {
            model.closeCulinaryAdministration()
        }
    }
    val colors = culinaryAdminColors()
    val focusManager = LocalFocusManager.current
    // The `State` object is kept as well as the delegated value because it is passed on to
    // `culinaryAdministrationItems`, so the list rows read the current access themselves.
    val accessState = administration.home.session.culinaryAccess.collectAsStateWithLifecycle()
    val access by accessState
    // Editing needs loaded settings and no request in flight. For example, settings present with
    // `saving` false but `loading` true gives false.
    val canEdit = administration.settings != null && !administration.saving && !administration.loading
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(insets)
            .imePadding(),
    ) {
        // Both the home and back actions of the header close the editor, the same as system back
        // when nothing has been saved.
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            NoSalesReportHeader(
                title = stringResource(R.string.culinary_admin_home_action),
                symbol = '\uf411',
                null,
                home = model::closeCulinaryAdministration,
                back = model::closeCulinaryAdministration,
                font = storefrontFont,
                titleWeight = FontWeight.Medium,
                actionColor = colors.action,
            )
        }
        // `weight(1f)` lets the list take whatever height the header and footer leave. Together
        // with `imePadding` on the outer column, this keeps the footer visible above the keyboard.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The `LazyListScope` receiver is passed explicitly as `this`, so the helper adds its
            // items to this list.
            culinaryAdministrationItems(administration, accessState, colors, canEdit, model, this)
        }
        HorizontalDivider(thickness = 0.6.dp, color = colors.border.copy(alpha = 0.5f))
        Column(Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 12.dp)) {
            // `error` holds a string resource id, which is compared directly against known ids
            // below.
            administration.error?.let { error ->
                PreorderText(stringResource(error), colors.error, 15, 20,
                    Modifier.padding(bottom = 9.dp))
                // A reload button appears only for the conflict and load-failure errors, and it is
                // disabled while a load is already running.
                if (error == R.string.culinary_admin_conflict ||
                    error == R.string.culinary_admin_load_failed
                ) {
                    CulinaryAdminAction(R.string.culinary_admin_reload, colors.accent,
                        !administration.loading, Modifier.fillMaxWidth(),
                        model::reloadCulinaryAdministration)
                }
            }
            // These same two errors also block saving, so the user has to reload before saving
            // again. The model's `canManageCulinaryConfiguration` check on the session must pass
            // as well.
            val canSave = canEdit &&
                access.allowedSections.any { it != RolePermission.canEditCulinaryAssortment } &&
                (administration.error != R.string.culinary_admin_conflict) &&
                (administration.error != R.string.culinary_admin_load_failed) &&
                model.canManageCulinaryConfiguration(administration.home.session)
            // While saving, `canEdit` is false, so `canSave` is false and clicks are ignored. The
            // background still uses the action color during a save, so the button does not look
            // greyed out mid-request.
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(
                        if (canSave || administration.saving) colors.action
                        else colors.border.copy(alpha = 0.55f)
                    )
                    .clickable(enabled = canSave, role = Role.Button) {
                        // Focus is cleared before saving, which drops focus from any edited text
                        // field and can hide the keyboard.
                        focusManager.clearFocus()
                        model.saveCulinaryAdministration()
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // During a save, a spinner replaces the label in the same box, so the button keeps
                // its size.
                if (administration.saving) {
                    CircularProgressIndicator(Modifier.size(20.dp), Color.White, strokeWidth = 2.dp)
                } else {
                    PreorderText(
                        stringResource(R.string.culinary_admin_save),
                        if (canSave) Color.White else colors.secondary,
                        17,
                        21,
                        weight = FontWeight.SemiBold,
                        align = TextAlign.Center,
                    )
                }
            }
            // This note appears only when loaded settings carry a non-null `effective` value.
            if (administration.settings?.effective != null) PreorderText(
                stringResource(R.string.culinary_admin_effective), colors.secondary, 15, 19,
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp), align = TextAlign.Center,
            )
        }
    }
    // The panel is declared after the column, so it draws on top of the editor. Its own dismiss
    // action and the "understood" action both call `dismissCulinaryAdministrationSaved`.
    if (administration.saved) {
        // `CulinaryAlertPanel` supplies the text color and divider color that the content lambda
        // uses.
        CulinaryAlertPanel(colors.dark, model::dismissCulinaryAdministrationSaved) { ink, divider ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CulinaryAlertText(stringResource(R.string.culinary_admin_saved), ink,
                    17, 22, -0.5, weight = FontWeight.SemiBold)
                CulinaryAlertText(stringResource(R.string.culinary_admin_saved_detail),
                    ink, 13, 18, -0.2, Modifier.padding(top = 2.dp))
            }
            HorizontalDivider(thickness = 0.3.dp, color = divider)
            CulinaryAlertAction(R.string.culinary_preorder_understood, colors.accent,
                true, model::dismissCulinaryAdministrationSaved)
        }
    }
}
