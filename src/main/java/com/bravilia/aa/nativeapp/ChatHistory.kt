/*
 * Pairs a list of messages with an older-messages flag.
 */
package com.bravilia.aa.nativeapp

data class ChatHistory(val messages: List<ChatMessage>, val hasOlder: Boolean)
