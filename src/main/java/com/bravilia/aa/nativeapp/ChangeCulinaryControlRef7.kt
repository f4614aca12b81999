/*
 * Wraps a SessionViewModel so that invoking it with a field and value calls changeCulinaryControl.
 */
package com.bravilia.aa.nativeapp

private class ChangeCulinaryControlRef7(private val model: SessionViewModel) : (CulinaryControlField, String) -> Unit {
    override fun invoke(field: CulinaryControlField, value: String) {
        model.changeCulinaryControl(field, value)
    }
}
