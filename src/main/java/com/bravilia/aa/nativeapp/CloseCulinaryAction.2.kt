/*
 * Forwards a call with no arguments to the model's closeCulinary.
 */
package com.bravilia.aa.nativeapp

internal class CloseCulinaryAction(
    private val model:SessionViewModel,
):()->Unit{
    override fun invoke()=model.closeCulinary()
}
