/*
 * Zero-argument callback that calls retryCulinaryDishOverview on the given SessionViewModel each
 * time it is invoked.
 */
package com.bravilia.aa.nativeapp

private class RetryCulinaryDishOverviewAction(
    private val model: SessionViewModel
) : () -> Unit {
    override fun invoke() {
        model.retryCulinaryDishOverview()
    }
}
