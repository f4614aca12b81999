/*
 * A zero-argument callback that forwards to the model's openCulinaryDishOverview().
 */
package com.bravilia.aa.nativeapp

private class OpenCulinaryDishOverviewAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        model.openCulinaryDishOverview()
    }
}
