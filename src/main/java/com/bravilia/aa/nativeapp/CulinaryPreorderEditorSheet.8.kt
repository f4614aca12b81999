package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 * Content of the choice sheet: a handle, a title row with a close action, the search
 * field, and either an empty message or the list of choices.
 */
@Composable
private fun CulinaryPreorderChoiceSheetContent(
    title: String,
    choices: List<CulinaryPreorderChoice>,
    colors: PreorderColors,
    search: MutableState<String>,
    onSelected: (id: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Navigation bar padding keeps the last items above the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(10.dp))
        Box(
            Modifier
                .size(width = 38.dp, height = 4.dp)
                .background(colors.border, RoundedCornerShape(4.dp)),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 10.dp, end = 10.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PreorderText(
                text = title,
                color = colors.title,
                sp = 23,
                lineHeight = 28,
                modifier = Modifier.weight(1f),
                weight = FontWeight.Bold,
            )
            PreorderAction(
                label = stringResource(R.string.kitchen_close),
                color = colors.calendarAccent,
                background = Color.Transparent,
                sp = 17,
                lineHeight = 21,
                bold = true,
                minHeight = 20.dp,
                horizontalPadding = 12.dp,
                cornerRadius = 16.dp,
                onClick = onDismiss,
            )
        }
        // The search text is owned by the caller, and this sheet only writes edits back. The
        // choices are shown exactly as passed in, with no filtering here.
        PreorderChoiceSearch(
            value = search.value,
            onValueChange = { search.value = it },
            colors = colors,
        )
        // When there are no choices, the message box takes the leftover height through weight(1f),
        // so the text sits centered in the sheet instead of right under the search field.
        if (choices.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                PreorderText(
                    text = stringResource(R.string.culinary_preorder_choice_empty),
                    color = colors.secondary,
                    sp = 17,
                    lineHeight = 21,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps item state tied to the choice when the list changes as the
                // search text changes. Ids must be unique here, because LazyColumn throws on
                // duplicate keys.
                items(
                    choices,
                    key = { it.id },
                ) { choice ->
                    CulinaryPreorderChoiceItem(
                        choice = choice,
                        colors = colors,
                        onSelected = onSelected,
                    )
                }
            }
        }
    }
}

/**
 * A card for one choice. Tapping anywhere on it reports the choice's id.
 */
@Composable
private fun CulinaryPreorderChoiceItem(
    choice: CulinaryPreorderChoice,
    colors: PreorderColors,
    onSelected: (id: String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.surface2)
            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
            .clickable { onSelected(choice.id) }
            .padding(12.dp),
    ) {
        // Two minimum lines keep cards the same height whether the title takes one line or two.
        PreorderText(
            text = choice.title,
            color = colors.primary,
            sp = 19,
            lineHeight = 23,
            minLines = 2,
            weight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(7.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The mark appears when the choice or any of its descendants has something
                // orderable, not only the choice itself.
                if (choice.orderableCount(includeDescendants = true) > 0) {
                    CulinaryPreorderRecipeMark(colors = colors, size = 19)
                    Spacer(Modifier.width(6.dp))
                }
                // A non-filling weight lets long meta text shrink and wrap, so the chevron stays
                // visible, while short text keeps its natural width.
                PreorderText(
                    text = choice.meta,
                    color = colors.muted,
                    sp = 15,
                    lineHeight = 18,
                    modifier = Modifier.weight(1f, fill = false),
                    minLines = 2,
                )
            }
            Spacer(Modifier.width(10.dp))
            Icon(
                painter = painterResource(R.drawable.ic_chevron_forward_solid),
                contentDescription = null,
                tint = colors.muted,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
