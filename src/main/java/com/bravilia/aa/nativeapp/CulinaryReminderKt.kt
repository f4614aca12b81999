/*
 * Helpers for culinary reminders: a 24-hour HH:mm pattern, a lookup of stock-required checkpoint
 * slots by wire value, and a completion check against the reminder total.
 */
package com.bravilia.aa.nativeapp

import kotlin.text.Regex

internal val reminderClock = Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]")

internal fun reminderSlot(wire: String): CulinarySlot? =
    CulinarySlot.checkpoints.firstOrNull { it.stockRequired && it.wire == wire }

fun hasCulinaryReminderCompletion(
    reminder: CulinaryReminder,
    snapshot: CulinarySnapshot?,
    drafts: List<CulinaryDraft>,
) =
    culinaryLocalCompletion(
        reminder.target.slot,
        snapshot?.checks.orEmpty(),
        drafts,
    ) >= reminder.total
