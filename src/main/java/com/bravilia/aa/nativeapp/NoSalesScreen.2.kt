/*
 * Shows a verification failure to the user, choosing one of two dialogs by message resource. A
 * save failure goes to the storefront result dialog; any other message goes to an alert panel with
 * a fixed title, the message and one OK action. Both paths close only through the caller's
 * onClose.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun NoSalesVerificationFailureDialog(
    messageRes: Int,
    dark: Boolean,
    onClose: () -> Unit,
) {
    // Resolved once because the same text serves as the result dialog's title or as the alert
    // panel's body.
    val message = stringResource(messageRes)

    // A failed save is reported with the storefront result dialog instead of the alert panel.
    if (messageRes == R.string.verification_save_failed) {
        StorefrontResultDialog(
            title = message,
            success = false,
            colors = StorefrontColors(dark),
            onClose = onClose,
        )
        // Returning here keeps the alert panel from also being composed for a save failure.
        return
    }

    CulinaryAlertPanel(
        dark,
        onClose,
    ) { ink, border ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // In this path the title is fixed, so messageRes only changes the line below it.
            CulinaryAlertText(
                text = stringResource(R.string.verification_reset_failed_title),
                color = ink,
                sizeSp = 17,
                lineHeightSp = 22,
                letterSpacingSp = -0.5,
                weight = FontWeight.SemiBold,
            )
            CulinaryAlertText(
                text = message,
                color = ink,
                sizeSp = 13,
                lineHeightSp = 18,
                letterSpacingSp = -0.2,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The border color handed in by the panel lambda keeps the divider matched to the dark or
        // light theme.
        HorizontalDivider(thickness = 0.5.dp, color = border)
        // The button color switches on dark, and pressing it calls the same onClose as the result
        // dialog.
        CulinaryAlertAction(
            titleRes = R.string.archive_ok,
            color = Color(if (dark) 0xFF0A84FF else 0xFF007AFF),
            bold = true,
            onClick = onClose,
        )
    }
}
