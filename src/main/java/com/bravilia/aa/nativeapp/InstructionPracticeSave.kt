/*
 * Outcomes of InstructionPractice.save: success, unknown check, rejected values, rejected photo.
 */
package com.bravilia.aa.nativeapp

internal enum class InstructionPracticeSave {
    Saved,
    Missing,
    InvalidValues,
    InvalidPhoto,
}
