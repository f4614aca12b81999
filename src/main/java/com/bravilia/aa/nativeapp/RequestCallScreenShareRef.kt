/*
 * Turns a MainActivity into a no-argument callback that calls requestCallScreenShare on that
 * activity each time it runs.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class RequestCallScreenShareRef(target: Any) :
    FunctionReferenceImpl(0, target, MainActivity::class.java, "requestCallScreenShare", "requestCallScreenShare()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).requestCallScreenShare()
    }
}
