/*
 * Wraps the model's inspection photo error call as a no-argument function value.
 */
package com.bravilia.aa.nativeapp

internal class InspectionPhotoErrorRef(
    private val receiver: SessionViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.inspectionPhotoError()
    }
}
