/*
 * A zero-argument callback that forwards to the model's openCulinaryAssortment().
 */
package com.bravilia.aa.nativeapp

private class OpenCulinaryAssortmentAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryAssortment()
    }
}
