package com.bravilia.aa.nativeapp

/**
 * Names the four ways a value can be shown: text, number, price or date.
 */
internal enum class ValueFormat { Text, Number, Price, Date }
