/*
 * Turns a SessionViewModel into a callback that hands every field and value to
 * changeCulinaryControl.
 */
package com.bravilia.aa.nativeapp

private class ChangeCulinaryControlRef6(private val model: SessionViewModel) : (CulinaryControlField, String) -> Unit {
    override fun invoke(field: CulinaryControlField, value: String) {
        model.changeCulinaryControl(field, value)
    }
}
