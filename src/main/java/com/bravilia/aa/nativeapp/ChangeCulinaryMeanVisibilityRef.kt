/*
 * Adapts a SessionViewModel into a Boolean callback feeding changeCulinaryMeanVisibility.
 */
package com.bravilia.aa.nativeapp

private class ChangeCulinaryMeanVisibilityRef(private val model: SessionViewModel) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        model.changeCulinaryMeanVisibility(visible)
    }
}
