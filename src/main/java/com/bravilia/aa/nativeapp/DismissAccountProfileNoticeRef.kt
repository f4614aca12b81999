/*
 * Turns a SessionViewModel into a callback taking an AccountProfileNotice and passes each notice
 * it receives to dismissAccountProfileNotice. The arity of 1 matches that single parameter.
 */
package com.bravilia.aa.nativeapp

import kotlin.jvm.internal.FunctionReferenceImpl

private class DismissAccountProfileNoticeRef(target: Any) :
    FunctionReferenceImpl(1, target, SessionViewModel::class.java, "dismissAccountProfileNotice", "dismissAccountProfileNotice(Lcom/bravilia/aa/nativeapp/AccountProfileNotice;)V", 0),
    (AccountProfileNotice) -> Unit {
    override fun invoke(p1: AccountProfileNotice) {
        (receiver as SessionViewModel).dismissAccountProfileNotice(p1)
    }
}
