/*
 * Exposes openCulinaryAssortment of a SessionViewModel as a no-argument function value.
 */
package com.bravilia.aa.nativeapp

private class OpenCulinaryAssortmentRef(private val model: SessionViewModel) : () -> Unit {
    override fun invoke() {
        model.openCulinaryAssortment()
    }
}
