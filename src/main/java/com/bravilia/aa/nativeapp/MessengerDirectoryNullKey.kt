/*
 * Key function that ignores its item and always returns null.
 */
package com.bravilia.aa.nativeapp

object MessengerDirectoryNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
