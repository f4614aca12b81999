/*
 * Identifies a call member by id and display name, with an optional avatar.
 */
package com.bravilia.aa.nativeapp

data class ChatCallMember(
    val id: String,
    val name: String,
    val avatar: String?,
)
