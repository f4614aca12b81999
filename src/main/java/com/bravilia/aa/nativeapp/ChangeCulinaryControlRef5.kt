/*
 * Adapts a SessionViewModel into a two-argument function passing each field and value to
 * changeCulinaryControl.
 */
package com.bravilia.aa.nativeapp

private class ChangeCulinaryControlRef5(private val model: SessionViewModel) : (CulinaryControlField, String) -> Unit {
    override fun invoke(field: CulinaryControlField, value: String) {
        model.changeCulinaryControl(field, value)
    }
}
