package com.bravilia.aa.nativeapp

/**
 * Holds only the model and takes no arguments, so every call does the same thing.
 */
private class OpenCulinaryPreordersAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryPreorders()
    }
}
