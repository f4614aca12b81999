package com.bravilia.aa.nativeapp

/**
 * Suspending predicate that holds for every count except Int.MAX_VALUE.
 */
private object NoteTaskButtonsEnd : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean = count != Int.MAX_VALUE
}
