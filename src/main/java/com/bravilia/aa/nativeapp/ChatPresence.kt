/*
 * Pairs an online flag with a nullable last-seen value.
 */
package com.bravilia.aa.nativeapp

data class ChatPresence(val online: Boolean, val lastSeen: Long?)
