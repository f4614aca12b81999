package com.bravilia.aa.nativeapp

/**
 * Equality compares icon, label and items by content.
 */
internal data class MessengerEmojiCategory(val icon: String, val items: List<String>, val label: Int)
