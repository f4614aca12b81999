/*
 * Draws the body of a dialog for creating an organization: a heading, three text fields, an
 * optional error line and a Cancel/Create button row. The fields hold no state of their own. They
 * show values from the PlatformOrganizationCreation snapshot and send each edit to a matching
 * SessionViewModel update method, so the screen changes only when a new creation value arrives.
 * Create calls model.createPlatformOrganization, and the saving flag swaps that button for a
 * spinner.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/**
 * Keeps the dialog's inputs so one invoke call can draw them: dark picks the theme colors, enabled
 * gates the fields and Cancel, and Cancel runs dismiss.
 */
internal class PlatformOrganizationCreationDialogContent(
    private val creation: PlatformOrganizationCreation,
    private val dark: Boolean,
    private val accent: Color,
    private val enabled: Boolean,
    private val model: SessionViewModel,
    private val dismiss: () -> Unit
) {
    @Composable
    fun invoke(scope: ColumnScope, ink: Color, divider: Color) {
        // Read here, during composition, so the Create click handler can clear focus later.
        val focusManager = LocalFocusManager.current
        CulinaryAlertText("Новая организация", ink, 17, 22, -0.4, Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 13.dp)
            .semantics { heading() }, FontWeight.SemiBold)
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The code and database fields turn off capitalization and autocorrect; the first two
            // fields use ImeAction.Next and the last uses Done.
            PlatformCreationField("Код (латиница, nash2)", creation.code, dark, ink, accent, enabled, KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Next), model::updatePlatformOrganizationCode)
            PlatformCreationField("Название", creation.title, dark, ink, accent, enabled, KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next), model::updatePlatformOrganizationTitle)
            PlatformCreationField("БД (пусто = org_код)", creation.database, dark, ink, accent, enabled, KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, imeAction = ImeAction.Done), model::updatePlatformOrganizationDatabase)
            // The polite live region lets accessibility services announce a new error without
            // cutting off current speech.
            creation.error?.let {
                CulinaryAlertText(it, Color(if (dark) 0xFFFF6961 else 0xFFB91C1C), 13, 17, 0.0, Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite })
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = divider)
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 45.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            PlatformCreationAction("Отмена", Modifier.weight(1f), accent, enabled, dismiss)
            // A 0.5 dp vertical line, as tall as the row's 45 dp minimum, divides the two buttons.
            Box(Modifier.width(0.5.dp).height(45.dp).background(divider))
            // While saving, a spinner takes the same weighted slot as the Create button, so the
            // row keeps its layout.
            if (creation.saving) {
                Box(modifier = Modifier.weight(1f).heightIn(min = 45.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = accent, strokeWidth = 2.dp, modifier = Modifier.size(20.dp).semantics { contentDescription = "Создание" })
                }
            } else {
                // Create is clickable only when code and title both hold non-space text; for
                // example, a title of "  " keeps it disabled.
                val canCreate = creation.code.isNotBlank() && creation.title.isNotBlank()
                PlatformCreationAction("Создать", Modifier.weight(1f), accent, canCreate) {
                    // Focus leaves the field being edited before the model starts creating the
                    // organization.
                    focusManager.clearFocus()
                    model.createPlatformOrganization()
                }
            }
        }
    }
}
