/*
 * Holds one messenger call message with its id, sender, text and own flag.
 */
package com.bravilia.aa.nativeapp

data class MessengerCallMessage(
    val id: Long,
    val sender: String,
    val text: String,
    val own: Boolean
)
