package com.bravilia.aa.nativeapp

/**
 * Equality compares icon, label and items by content.
 */
private data class MessengerEmojiCategory(val icon: String, val items: List<String>, val label: Int)
