/*
 * A key function that ignores its item and always returns null.
 */
package com.bravilia.aa.nativeapp

private val nullItemKey: (Any?) -> Any? = { null }
