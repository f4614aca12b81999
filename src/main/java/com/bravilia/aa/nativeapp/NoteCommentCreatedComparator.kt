package com.bravilia.aa.nativeapp

/**
 * Orders note comments by their creation value.
 */
internal class NoteCommentCreatedComparator : Comparator<NoteComment> {
    override fun compare(
        a: NoteComment,
        b: NoteComment,
    ): Int = compareValues(a.created, b.created)
}
