/*
 * Turns a SessionViewModel into a callback taking two strings, which it forwards in the same order
 * to signIn.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class SignInRef(target: Any) :
    FunctionReferenceImpl(2, target, SessionViewModel::class.java, "signIn", "signIn(Ljava/lang/String;Ljava/lang/String;)V", 0),
    (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        (receiver as SessionViewModel).signIn(p1, p2)
    }
}
