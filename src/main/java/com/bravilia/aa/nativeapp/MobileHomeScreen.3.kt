package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Confirmation dialog for leaving the home screen. The caller owns the visibility state and must
 * hide the dialog in both callbacks.
 */
@Composable
private fun PlatformHomeExitDialog(
    containerColor: Color,
    dividerColor: Color,
    textColor: Color,
    isDark: Boolean,
    onSignOut: () -> Unit,
    onStay: () -> Unit
) {
    // Back press and taps outside both route to onStay, so dismissing never signs out. Platform
    // default width is off so the fixed 270.dp below is used as is.
    Dialog(
        onDismissRequest = onStay,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Clip comes before background so the fill follows the rounded corners; swapping them
        // paints square corners.
        Column(
            modifier = Modifier
                .width(width = 270.dp)
                .clip(shape = RoundedCornerShape(size = 14.dp))
                .background(color = containerColor),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(all = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Выход",
                    color = textColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = "Вы уверены, что хотите выйти из приложения?",
                    modifier = Modifier.padding(top = 4.dp),
                    color = textColor,
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
            // Hairline separator between the message block and the button row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height = 0.5.dp)
                    .background(color = dividerColor)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height = 45.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both action cells take weight 1f, so they split the width left after the 0.5.dp
                // divider equally. fillMaxHeight makes the whole 45.dp cell the tap target, not
                // just the label.
                Box(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Button, onClick = onSignOut),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(id = R.string.sign_out),
                        color = Color(if (isDark) 0xFFFF453A else 0xFFFF3B30),
                        fontSize = 17.sp
                    )
                }
                Box(
                    modifier = Modifier
                        .width(width = 0.5.dp)
                        .fillMaxHeight()
                        .background(color = dividerColor)
                )
                Box(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .fillMaxHeight()
                        .clickable(role = Role.Button, onClick = onStay),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Остаться",
                        color = Color(if (isDark) 0xFF0A84FF else 0xFF007AFF),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
