/*
 * Formats a voice message's length as minutes:seconds; 75 gives 01:15.
 */
package com.bravilia.aa.nativeapp

import java.util.Locale

fun formatChatVoice(seconds: Long): String =
    "%02d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
