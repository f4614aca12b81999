/*
 * Turns a SessionViewModel into a no-argument callback that opens the quick scanner each time it
 * runs.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenQuickScannerRef(target: Any) :
    FunctionReferenceImpl(0, target, SessionViewModel::class.java, "openQuickScanner", "openQuickScanner()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as SessionViewModel).openQuickScanner()
    }
}
