/*
 * Enumerates four date column kinds, ordered Day, Month, Year, Centered.
 */
package com.bravilia.aa.nativeapp

internal enum class DateColumn { Day, Month, Year, Centered }
