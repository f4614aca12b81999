package com.bravilia.aa.nativeapp

/**
 * Defaults describe an empty panel with nothing loading, saving or failed.
 */
data class MessengerGroupPanel(val contacts: List<ChatContact> = emptyList(),
                               val loadingContacts: Boolean = false,
                               val contactsFailed: Boolean = false,
                               val saving: Boolean = false,
                               val failed: Boolean = false)
