/*
 * Appending keeps next's counters, merges items by id with next winning on duplicates, then sorts
 * with noteOrder.
 */
package com.bravilia.aa.nativeapp

data class NotesPage(val items: List<AccountNote>, val unread: Int, val index: Int, val hasMore: Boolean) {
    fun append(next: NotesPage): NotesPage = next.copy(items = (items + next.items).associateBy(AccountNote::id).values.sortedWith(noteOrder))
}
