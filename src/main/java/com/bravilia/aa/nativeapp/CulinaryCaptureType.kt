/*
 * Maps the three capture kinds to their string keys.
 */
package com.bravilia.aa.nativeapp

enum class CulinaryCaptureType(val key: String) {
    FirstStock("morning"), SecondStock("afternoon"), Photo("photo")
}
