/*
 * Forwards a call with no arguments to the model's leaveCulinary.
 */
package com.bravilia.aa.nativeapp

internal class LeaveCulinaryAction(
    private val model:SessionViewModel,
):()->Unit{
    override fun invoke()=model.leaveCulinary()
}
