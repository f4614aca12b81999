/*
 * A function that ignores its argument and always returns null.
 */
package com.bravilia.aa.nativeapp

object IlliquidsHistoryNullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
