/*
 * Wraps a SessionViewModel as a field-and-value callback that forwards each change to
 * changeCulinaryControl.
 */
package com.bravilia.aa.nativeapp

private class ChangeCulinaryControlRef4_2(private val model: SessionViewModel) : (CulinaryControlField, String) -> Unit {
    override fun invoke(field: CulinaryControlField, value: String) {
        model.changeCulinaryControl(field, value)
    }
}
