package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

/** Two-stop gradients that tell stores apart (and the roles drawn like them), picked by index. */
val storeGradients: List<List<Color>> = listOf(
    listOf(Color(0xFF3B82F6), Color(0xFF2563EB)),
    listOf(Color(0xFF8B5CF6), Color(0xFF7C3AED)),
    listOf(Color(0xFF10B981), Color(0xFF059669)),
    listOf(Color(0xFFF59E0B), Color(0xFFD97706)),
    listOf(Color(0xFF06B6D4), Color(0xFF0891B2)),
    listOf(Color(0xFFEC4899), Color(0xFFDB2777)),
)

/** The grey gradient of roles that belong to no store. */
val noStoreGradient: List<Color> = listOf(Color(0xFF9CA3AF), Color(0xFF6B7280))
