/*
 * Pairs a call room with an optional title.
 */
package com.bravilia.aa.nativeapp

data class ChatCallHistoryLink(val room: String, val title: String?)
