/*
 * Renders a two-part picker, one list of role options and one list of stores, followed by an apply
 * button, an optional reset button and an optional status message. All state comes in through the
 * selection value and the enabled flag. Every tap goes back out through the chooseRole,
 * chooseStore, apply, reset or retryStores callbacks, and nothing is remembered here. Shared
 * private composables build each list: a shadowed card groups the rows as one radio set, and each
 * row shows an icon tile, a title, optional detail text and a checked or unchecked mark.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun OwnRoleAdministration(
    selection: OwnRoleSelection,
    enabled: Boolean,
    chooseRole: (String) -> Unit,
    chooseStore: (String?) -> Unit,
    apply: () -> Unit,
    reset: () -> Unit,
    retryStores: (() -> Unit)? = null
) {
    val palette = TaskPalette(artDarkTheme())
    // One flag gates every interactive control: role rows, store rows, retry, apply and reset. So
    // while a save is in progress nothing can be tapped, even if the caller passed enabled = true.
    val actionsEnabled = enabled && !selection.saving
    // The incoming role "sous_chef" is rewritten to "sousChef" so it matches that option's key.
    // Any other role is compared unchanged, and a role matching no key leaves every row
    // unselected.
    val activeRole = if (selection.role == "sous_chef") "sousChef" else selection.role
    ProvideTextStyle(TextStyle(fontFamily = storefrontFont, letterSpacing = 0.sp)) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            OwnRoleSectionTitle("Смена роли", palette)
            OwnRoleChoiceCard(palette) {
                // A separator is drawn before every row except the first, so the eleven options
                // get ten separators.
                ownRoleOptions.forEachIndexed { index, option ->
                    if (index > 0) OwnRoleSeparator(palette)
                    OwnRoleChoiceRow(
                        title = option.title,
                        detail = option.detail,
                        glyph = option.glyph,
                        glyphColor = Color.White,
                        iconColors = option.colors,
                        selectionColor = option.colors.first(),
                        selected = activeRole == option.key,
                        enabled = actionsEnabled,
                        palette = palette,
                        titleSize = 16
                    ) { chooseRole(option.key) }
                }
            }

            Spacer(Modifier.height(24.dp))
            OwnRoleSectionTitle("Магазин", palette)
            // While stores are loading, the whole store card, including the "all stores" row, is
            // replaced by a spinner on a card-coloured box.
            if (selection.loading) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(palette.card, RoundedCornerShape(16.dp))
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = palette.muted
                    )
                }
            } else {
                OwnRoleChoiceCard(palette) {
                    // The row with a null code stands for all stores and counts as selected when
                    // the selection has no store. Tapping it calls chooseStore(null).
                    OwnRoleStoreRow(
                        null,
                        "Все магазины",
                        selection.store == null,
                        actionsEnabled,
                        palette,
                        chooseStore
                    )
                    // The "all stores" row always comes first, so each real store row is preceded
                    // by a separator. An empty store list leaves only that first row.
                    selection.stores.forEach { store ->
                        OwnRoleSeparator(palette)
                        OwnRoleStoreRow(
                            store.code,
                            store.title,
                            selection.store == store.code,
                            actionsEnabled,
                            palette,
                            chooseStore
                        )
                    }
                    // The retry button appears inside the card only when the store load is flagged
                    // as failed and a retry callback was supplied. Because it uses actionsEnabled,
                    // it is disabled during a save.
                    if (selection.storesFailed && retryStores != null) {
                        TextButton(onClick = retryStores, enabled = actionsEnabled) {
                            Text("Повторить")
                        }
                    }
                }
            }

            Spacer(Modifier.height(32.dp))
            // The apply button swaps its label for a spinner while saving.
            OwnRoleApplyButton(selection.saving, actionsEnabled, palette, apply)
            // The reset button is shown only when the selection asks for it.
            if (selection.showReset) {
                Spacer(Modifier.height(16.dp))
                OwnRoleResetButton(actionsEnabled, palette, reset)
            }
            // The message is a polite live region, so accessibility services announce each new
            // message without interrupting current speech.
            selection.message?.let { message ->
                Text(
                    message,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = palette.ink,
                    fontSize = 13.sp
                )
            }
        }
    }
}

@Composable
private fun OwnRoleSectionTitle(title: String, palette: TaskPalette) {
    // Marked as a heading in semantics so screen readers can jump between the two sections.
    Text(
        text = title,
        modifier = Modifier
            .padding(start = 4.dp, bottom = 12.dp)
            .semantics { heading() },
        color = palette.ink,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.3).sp
    )
}

@Composable
private fun OwnRoleChoiceCard(
    palette: TaskPalette,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    // The shadow is applied before clip, so it is drawn outside the rounded shape instead of being
    // clipped away. Its alpha is 0.3 on a dark palette and 0.04 on a light one. selectableGroup
    // lets accessibility services treat the selectable rows inside as one group.
    Column(
        Modifier
            .fillMaxWidth()
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 7.4.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) 0.3f else 0.04f),
                    offset = DpOffset(0.dp, 4.dp)
                )
            )
            .clip(shape)
            .background(palette.card)
            .selectableGroup()
    ) { content() }
}

@Composable
private fun OwnRoleSeparator(palette: TaskPalette) {
    // The divider is inset 56dp from the start edge and has a 6% alpha, white on dark palettes and
    // black on light ones.
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        thickness = 0.5.dp,
        color = (if (palette.dark) Color.White else Color.Black).copy(alpha = 0.06f)
    )
}

@Composable
private fun OwnRoleStoreRow(
    code: String?,
    title: String,
    selected: Boolean,
    enabled: Boolean,
    palette: TaskPalette,
    chooseStore: (String?) -> Unit
) {
    // The all-stores row uses indigo and each real store uses green. The icon tile is that colour
    // at 20% alpha on dark and 12% on light.
    val color = if (code == null) ownRoleIndigo else ownRoleGreen
    val tint = color.copy(alpha = if (palette.dark) 0.20f else 0.12f)
    // The store code doubles as the detail line, so the all-stores row (code null) shows only its
    // title. The same tint is passed twice, so the tile gradient is flat. The selected mark is
    // always green, whatever the icon colour.
    OwnRoleChoiceRow(
        title = title,
        detail = code,
        glyph = if (code == null) '\uf68d' else '\uf8b5',
        glyphColor = color,
        iconColors = listOf(tint, tint),
        selectionColor = ownRoleGreen,
        selected = selected,
        enabled = enabled,
        palette = palette,
        titleSize = 15
    ) { chooseStore(code) }
}

@Composable
private fun OwnRoleChoiceRow(
    title: String,
    detail: String?,
    glyph: Char,
    glyphColor: Color,
    iconColors: List<Color>,
    selectionColor: Color,
    selected: Boolean,
    enabled: Boolean,
    palette: TaskPalette,
    titleSize: Int,
    onClick: () -> Unit
) {
    // selectable is applied before padding, so the padded area is part of the tap target. The
    // RadioButton role, together with the parent selectableGroup, exposes each row as one choice
    // in a set.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 36dp tile paints iconColors as a left-to-right gradient. A list of two equal colours
        // gives a solid tile.
        Box(
            Modifier
                .size(36.dp)
                .background(Brush.horizontalGradient(iconColors), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            ReportGlyph(glyph, glyphColor, 18, Modifier, false)
        }
        // Weight 1f makes the text column take the leftover width, which pushes the 24dp mark box
        // to the end of the row.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                title,
                color = palette.ink,
                fontSize = titleSize.sp,
                fontWeight = FontWeight.SemiBold
            )
            // The detail line is omitted entirely when detail is null, so the row height depends
            // on whether detail is given.
            detail?.let {
                Text(
                    it,
                    color = palette.muted,
                    fontSize = 12.sp
                )
            }
        }
        Box(
            Modifier.size(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // A selected row shows a mark in selectionColor at size 21. An unselected row shows a
            // different mark at size 24 in a fixed gray, opaque on dark palettes and
            // semi-transparent on light ones.
            if (selected) {
                ReportGlyph('\uf3ff', selectionColor, 21, Modifier, false)
            } else {
                ReportGlyph(
                    '\uf401',
                    if (palette.dark) Color(0xFF8E8E93) else Color(0x4D3C3C43),
                    24,
                    Modifier,
                    false
                )
            }
        }
    }
}

@Composable
private fun OwnRoleApplyButton(
    saving: Boolean,
    enabled: Boolean,
    palette: TaskPalette,
    apply: () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    // The shadow sits before clip so it stays visible, and clickable sits after clip so the press
    // ripple follows the rounded shape. heightIn sets a 54dp minimum so the button does not shrink
    // when the spinner replaces the text.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .dropShadow(
                shape = shape,
                shadow = Shadow(
                    radius = 9.7.dp,
                    color = ownRoleIndigo.copy(alpha = if (palette.dark) 0.2f else 0.3f),
                    offset = DpOffset(0.dp, 6.dp)
                )
            )
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(ownRoleIndigo, Color(0xFF8B5CF6))))
            .clickable(enabled = enabled, role = Role.Button, onClick = apply),
        contentAlignment = Alignment.Center
    ) {
        // While saving, the label is replaced by a white spinner. Taps are already blocked because
        // enabled is false during a save.
        if (saving) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = Color.White
            )
        } else {
            Text(
                "Применить",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.2).sp
            )
        }
    }
}

@Composable
private fun OwnRoleResetButton(
    enabled: Boolean,
    palette: TaskPalette,
    reset: () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    // Same 54dp minimum and clip-then-clickable order as the apply button. The red border at 30%
    // alpha marks this as the reset action.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(shape)
            .background(palette.card)
            .border(1.dp, ownRoleRed.copy(alpha = 0.3f), shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = reset),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "Вернуться к Root",
            color = ownRoleRed,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp
        )
    }
}

private val ownRoleIndigo = Color(0xFF6366F1)
private val ownRoleGreen = Color(0xFF34D399)
private val ownRoleRed = Color(0xFFEF4444)
private val ownRolePurple = listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED))
private val ownRoleGray = listOf(Color(0xFF9CA3AF), Color(0xFF6B7280))
/**
 * List order sets the display order of role rows, and each first string must match the role value
 * after the "sous_chef" rewrite for its row to show as selected. The first colour of each list is
 * also that option's selected-mark colour. Several options reuse the same glyph and gray or purple
 * colour lists.
 */
private val ownRoleOptions = listOf(
    OwnRoleOption("root", "Root", "Полный доступ, невидим в системе", '\uf7d1', listOf(ownRoleRed, Color(0xFFDC2626))),
    OwnRoleOption("director", "Директор", "ЦО, все функции, управление пользователями", '\uf822', ownRolePurple),
    OwnRoleOption("manager", "Управляющий", "Все функции, просмотр других магазинов", '\uf5a2', listOf(Color(0xFF3B82F6), Color(0xFF2563EB))),
    OwnRoleOption("admin", "Администратор", "Все функции своего магазина", '\uf8b5', listOf(Color(0xFF06B6D4), Color(0xFF0891B2))),
    OwnRoleOption("seller", "Продавец", "Просмотр и выполнение проверок", '\uf5c2', listOf(Color(0xFFF97316), Color(0xFFEA580C))),
    OwnRoleOption("warehouse", "Работник склада", "Просмотр и выполнение проверок", '\uf61c', listOf(Color(0xFF22C55E), Color(0xFF16A34A))),
    OwnRoleOption("accountant", "Бухгалтер", "ЦО, только просмотр всех магазинов", '\uf639', listOf(Color(0xFFEC4899), Color(0xFFDB2777))),
    OwnRoleOption("categoryManager", "Кат. менеджер", "ЦО, только просмотр всех магазинов", '\uf48d', ownRoleGray),
    OwnRoleOption("chef", "Шеф-повар", "Только Кулинария", '\uf48d', ownRoleGray),
    OwnRoleOption("sousChef", "Су-шеф", "Только Кулинария", '\uf48d', ownRoleGray),
    OwnRoleOption("systemAnalyst", "Сис. Аналитик", "ЦО, все функции, управление пользователями", '\uf822', ownRolePurple)
)
