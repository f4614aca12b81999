/*
 * Turns an OnBackPressedDispatcher into a no-argument callback, and each invocation asks that
 * dispatcher to handle a back press.
 */
package com.bravilia.aa.nativeapp

import androidx.activity.OnBackPressedDispatcher
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnBackPressedRef(target: Any) :
    FunctionReferenceImpl(0, target, OnBackPressedDispatcher::class.java, "onBackPressed", "onBackPressed()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as OnBackPressedDispatcher).onBackPressed()
    }
}
