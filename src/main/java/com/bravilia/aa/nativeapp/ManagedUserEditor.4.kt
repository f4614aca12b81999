package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Draws a titled header with a gradient icon badge above a card that holds the fields.
 */
@Composable
private fun EditorSection(title:String, icon:Char, start:Color, end:Color, palette:TaskPalette, fields:@Composable ()->Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement=Arrangement.spacedBy(10.dp)) {
        Row(Modifier.padding(start=4.dp), horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.CenterVertically) {
            Box(Modifier.size(28.dp).background(Brush.linearGradient(listOf(start,end)), RoundedCornerShape(8.dp)), contentAlignment=Alignment.Center) {
                ReportGlyph(icon, Color.White, 15)
            }
            EditorText(title, palette.ink, 15, FontWeight.Medium)
        }
        // The shadow and the background share this shape so their rounded outlines match.
        val shape=RoundedCornerShape(16.dp)
        // Modifier order matters here. The shadow comes first so it draws beneath the card fill,
        // and the padding comes last so the 18dp inset stays inside the colored card. The shadow
        // is 0.3 alpha on dark and 0.05 on light.
        Column(Modifier.fillMaxWidth().dropShadow(shape, androidx.compose.ui.graphics.shadow.Shadow(12.dp,Color.Black.copy(alpha=if(palette.dark)0.3f else 0.05f),offset=androidx.compose.ui.unit.DpOffset(0.dp,4.dp))).background(if(palette.dark) Color(0xFF1C1C1E) else Color.White,shape).padding(18.dp), verticalArrangement=Arrangement.spacedBy(14.dp)) {
            fields()
        }
    }
}
