/*
 * Lambda that ignores its argument and returns null for every item.
 */
package com.bravilia.aa.nativeapp

private val CallPeopleNoKey: (Any?) -> Any? = { null }
