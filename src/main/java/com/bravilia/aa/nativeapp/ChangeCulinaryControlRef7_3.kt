/*
 * Exposes changeCulinaryControl of a SessionViewModel as a function value taking a field and
 * value.
 */
package com.bravilia.aa.nativeapp

private class ChangeCulinaryControlRef7_3(private val model: SessionViewModel) : (CulinaryControlField, String) -> Unit {
    override fun invoke(field: CulinaryControlField, value: String) {
        model.changeCulinaryControl(field, value)
    }
}
