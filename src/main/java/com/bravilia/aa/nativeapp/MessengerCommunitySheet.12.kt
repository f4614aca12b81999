package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val communityOrange = Color(0xFFF97316)

@Composable
private fun CommunityModalTitle(
    label: Int,
    palette: TaskPalette,
    height: Dp = 55.dp
) {
    // The title is at least `height` tall and grows when the label wraps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            stringResource(label),
            color = palette.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp
        )
    }
}

@Composable
private fun CommunitySection(
    label: String,
    palette: TaskPalette,
    modifier: Modifier = Modifier,
    size: Int = 14
) {
    // The line height is the font size plus 4, so the default 14 gives 18sp.
    Text(
        label,
        modifier = modifier,
        color = palette.muted,
        fontSize = size.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = (size + 4).sp
    )
}

@Composable
private fun CommunityField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    palette: TaskPalette,
    enabled: Boolean,
    lines: Int = 1,
    modifier: Modifier = Modifier.fillMaxWidth(),
    search: Boolean = false,
    height: Dp = 0.dp,
    fieldPadding: Dp = 12.dp
) {
    val labelText = stringResource(label)
    // Equal minLines and maxLines give a multi-line field a fixed height of exactly `lines` rows,
    // and only a one-line field is single-line. Search fields get their own background and a 9dp
    // corner instead of palette.communityField.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = false,
        singleLine = lines == 1,
        maxLines = lines,
        minLines = lines,
        cursorBrush = SolidColor(communityOrange),
        textStyle = TextStyle(
            color = palette.ink,
            fontSize = 15.sp,
            fontFamily = storefrontFont,
            lineHeight = 18.sp
        ),
        modifier = modifier
            .clip(RoundedCornerShape(if (search) 9.dp else 12.dp))
            .background(if (search) if (palette.dark) Color(0xFF323235) else Color(0xFFF0F0F1) else palette.communityField)
            .semantics { contentDescription = labelText },
        decorationBox = { innerTextField ->
            Row(
                Modifier
                    .fillMaxSize()
                    .heightIn(min = height)
                    .padding(fieldPadding),
                verticalAlignment = if (lines == 1) Alignment.CenterVertically else Alignment.Top
            ) {
                if (search) {
                    // The icon has a null description because the field's semantics already carry
                    // the label.
                    Icon(
                        taskIcon("search"),
                        contentDescription = null,
                        tint = palette.muted,
                        modifier = Modifier.size(18.dp).padding(top = 1.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // The weight lets the text take the width left between the search icon and the
                // clear button.
                Box(Modifier.weight(1f)) {
                    // The placeholder sits under innerTextField in the same Box, so it shows only
                    // while the value is empty. The same label also serves as the field's content
                    // description.
                    if (value.isEmpty()) {
                        Text(
                            labelText,
                            color = palette.muted,
                            fontSize = 15.sp
                        )
                    }
                    innerTextField()
                }
                // The clear button appears for search fields that are enabled or still hold text.
                if (search && (enabled || value.isNotEmpty())) {
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (palette.dark) Color(0xFF32304A) else Color(0xFFD9D7EA))
                            .clickable {
                                // This only reports an empty string to the caller, because the
                                // field keeps no state of its own.
                                onValueChange("")
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            taskIcon("close"),
                            contentDescription = "Clear",
                            tint = palette.muted,
                            modifier = Modifier.size(14.dp)
                        )
                    }
                }
            }
        }
    )
}
