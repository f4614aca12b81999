/*
 * Filter options for the notes list, each holding the string resource for its title.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

enum class NotesFilter(@StringRes val title: Int) { All(R.string.notes_all), Mine(R.string.notes_mine), Pinned(R.string.notes_pinned), Unread(R.string.notes_unread), Overdue(R.string.notes_overdue) }
