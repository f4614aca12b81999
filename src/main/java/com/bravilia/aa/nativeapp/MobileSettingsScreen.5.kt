package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Action names whose button is disabled while a cache clear runs.
 */
private val mediaCacheActions = setOf("clear_cache", "clear_photo_cache")

@Composable
private fun SettingsRow(
    setting: MobileSetting,
    value: Any?,
    session: Session,
    colors: SettingsColors,
    clearingCache: Boolean,
    update: (Any) -> Unit,
    requestAction: (String) -> Unit,
) {
    // A null or non-numeric value falls back to the setting's minimum, so sliders and steppers
    // always get a number; an Int 3 becomes 3.0.
    val number = (value as? Number)?.toDouble() ?: setting.minimum
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 11.dp),
    ) {
        // This row holds the title plus any compact control on its right; wide controls go in the
        // second `when` below, so each type appears in only one of the two.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight 1 lets the title column take the leftover width, keeping the control pinned
            // to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = setting.title,
                    color = colors.text,
                    fontFamily = storefrontFont,
                    fontSize = 14.sp,
                    lineHeight = 17.sp,
                )
                setting.subtitle?.let { subtitle ->
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        color = colors.muted,
                        fontFamily = storefrontFont,
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                    )
                }
            }
            // Types not listed here, such as slider or text, draw nothing in the title row.
            when (setting.type) {
                SettingControl.toggle -> SettingsToggle(
                    setting.title,
                    value == true,
                    colors,
                ) { update(it) }
                SettingControl.stepper -> SettingsStepper(setting, number, colors, update)
                SettingControl.picker -> SettingsOptions(setting, value, colors, update)
                SettingControl.info -> Text(
                    text = settingsInfo(setting.info, session),
                    color = colors.muted,
                    fontFamily = storefrontFont,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                SettingControl.action -> {
                    val action = setting.action
                    // A null action or a name outside these sets leaves the button muted and not
                    // clickable.
                    val shippedCacheAction = action in mediaCacheActions
                    // Cache actions stay disabled while a cache clear is running.
                    val enabled = action in setOf("logout", "reset_settings", "reset_layout") ||
                        (shippedCacheAction && !clearingCache)
                    Text(
                        text = stringResource(R.string.mobile_settings_run),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(colors.accent.copy(alpha = 0.14f))
                            .clickable(enabled = enabled, role = Role.Button) {
                                action?.let(requestAction)
                            }
                            .semantics {
                                // Screen readers announce the setting title instead of the generic
                                // run label.
                                contentDescription = setting.title
                            }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        color = if (enabled) colors.accent else colors.muted,
                        fontFamily = storefrontFont,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                else -> Unit
            }
        }
        when (setting.type) {
            SettingControl.slider -> SettingsSlider(setting, number, colors, update)
            SettingControl.segmented -> SettingsSegments(setting.options, value, colors, update)
            SettingControl.color -> SettingsAccents(value, colors, update)
            // A non-String value shows an empty field, and every keystroke is passed to update.
            SettingControl.text -> BasicTextField(
                value = value as? String ?: "",
                onValueChange = { update(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.search)
                    .padding(8.dp),
                textStyle = TextStyle(color = colors.text, fontFamily = storefrontFont, fontSize = 14.sp),
            )
            else -> Unit
        }
    }
}
