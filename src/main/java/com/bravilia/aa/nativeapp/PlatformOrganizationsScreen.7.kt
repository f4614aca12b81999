/*
 * Renders the dialog for creating a platform organization from a PlatformOrganizationCreation
 * snapshot. Every edit and button press goes back to SessionViewModel, and the dialog keeps no
 * input state of its own. The snapshot's saving flag drives the whole dialog. While it is true,
 * both fields and both buttons get enabled = false, outside taps stop dismissing, the Create label
 * changes and a spinner appears below the buttons. Each visible string is picked by
 * platformOrganizationsLocalized from model.selectedLanguage and three given variants.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lays out the title, a name field, an optional admin email field with a hint, and a Cancel/Create
 * row. The panel's dismiss and the Cancel button both use the same cancel lambda, so one saving
 * guard covers every way of closing.
 */
@Composable
private fun PlatformOrganizationCreationDialog(
    creation: PlatformOrganizationCreation,
    dark: Boolean,
    model: SessionViewModel,
) {
    // The accent goes only to the two input fields, while the Create button takes its fill from
    // the brush below.
    val accent = if (dark) Color(0xFF0A84FF) else Color(0xFF007AFF)
    // Read again on each recomposition, so a change to creation.saving in the model re-enables or
    // locks the whole dialog at once.
    val enabled = !creation.saving
    // Dismissal is blocked while the organization is being saved.
    val cancel = remember(enabled, model) {
        {
            // The lambda is remembered with enabled as a key, so it is rebuilt whenever saving
            // starts or ends and the captured flag matches the current snapshot. Without this
            // check, a dismiss request from the panel during saving would close the dialog
            // mid-save.
            if (enabled) {
                model.closePlatformOrganizationCreation()
            }
        }
    }

    // dismissOnOutside follows the same flag as the guarded onDismiss, so while saving, outside
    // taps are ignored and other dismiss paths do nothing.
    CulinaryAlertPanel(
        dark = dark,
        onDismiss = cancel,
        dismissOnOutside = enabled,
    ) {
        // The primary action background for the current theme, painted under the Create button in
        // a 5 dp rounded shape.
        val brush = StackedController.EditingStackController.authActionBackground(dark, AuthActionStyle.Primary)
        CulinaryAlertText(
            text = creation.title,
            color = CulinaryAlertInkColor.copy(alpha = 0.98f),
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(12.dp))
        CulinaryAlertText(
            text = platformOrganizationsLocalized(
                model.selectedLanguage,
                "Organization Name",
                "단체 이름",
                "にほんのએ组织名前",
            ),
            color = Mint,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        // The field shows creation.name, and each keystroke goes to
        // updatePlatformOrganizationCreationName, so the text on screen is whatever the model
        // stores back into the snapshot. Words capitalization starts each word in uppercase.
        PlatformCreationField(
            label = platformOrganizationsLocalized(
                model.selectedLanguage,
                "New Organization",
                "새 단체",
                "新しい组织",
            ),
            value = creation.name,
            dark = dark,
            ink = creation.ink,
            accent = accent,
            enabled = enabled,
            keyboard = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            onChange = {
                model.updatePlatformOrganizationCreationName(it)
            },
        )
        Spacer(Modifier.height(12.dp))
        CulinaryAlertText(
            text = platformOrganizationsLocalized(
                model.selectedLanguage,
                "Initial Admin Email",
                "초기 관리자 이메일",
                "最初の管理者メール",
            ),
            color = LocalContentColor.current.copy(alpha = 0.94f),
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(4.dp))
        // The email keyboard with capitalization off keeps addresses as typed, and edits flow to
        // updatePlatformOrganizationCreationEmail the same way as the name.
        PlatformCreationField(
            label = platformOrganizationsLocalized(
                model.selectedLanguage,
                "owner@example.com",
                "이메일 (선택사항)",
                "管理者メール",
            ),
            value = creation.adminEmail,
            dark = dark,
            ink = creation.ink,
            accent = accent,
            enabled = enabled,
            keyboard = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Email,
            ),
            onChange = {
                model.updatePlatformOrganizationCreationEmail(it)
            },
        )
        // The hint sits directly under the email field with no spacer, and uses the creation ink
        // at 0.58 alpha so it reads as secondary.
        CulinaryAlertText(
            text = platformOrganizationsLocalized(
                model.selectedLanguage,
                "Leave blank to create without an initial admin.",
                "입력하지 않으면 초기 관리자 없이 생성됩니다.",
                "最初の管理者なしで作成されます。",
            ),
            color = creation.ink.copy(alpha = 0.58f),
        )
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(45.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PlatformCreationAction(
                label = platformOrganizationsLocalized(model.selectedLanguage, "Cancel", "취소", "キャンセル"),
                modifier = Modifier.weight(1f),
                tint = LocalContentColor.current,
                enabled = enabled,
                action = cancel,
            )
            // The label follows the flag: saving = true shows the saving text, false shows the
            // create text, both in the selected language. The action only asks the model to
            // create; whether the dialog then closes or shows saving depends on how the model
            // updates creation.
            PlatformCreationAction(
                label = if (creation.saving) {
                    platformOrganizationsLocalized(model.selectedLanguage, "Saving", "저장 중", "保存中")
                } else {
                    platformOrganizationsLocalized(model.selectedLanguage, "Create", "생성", "作成")
                },
                modifier = Modifier
                    .weight(1f)
                    .background(brush, RoundedCornerShape(5.dp)),
                tint = Color.White,
                enabled = enabled,
                action = {
                    model.createPlatformOrganization()
                },
            )
        }
        // Appears only while saving, centered below the buttons and tinted with creation.ink, so
        // the button row keeps its place above it.
        if (creation.saving) {
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                LoadingSpinner(
                    dark = dark,
                    accent = creation.ink,
                    size = 30.dp,
                )
            }
        }
    }
}
