/*
 * Turns a SessionViewModel into a (String) -> Unit callback that hands each string it receives to
 * openQuickSearch.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenQuickSearchRef(target: Any) :
    FunctionReferenceImpl(1, target, SessionViewModel::class.java, "openQuickSearch", "openQuickSearch(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(p1: String) {
        (receiver as SessionViewModel).openQuickSearch(p1)
    }
}
