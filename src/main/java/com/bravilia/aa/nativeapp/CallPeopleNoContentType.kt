/*
 * Content-type function that returns null for any item, giving every item the same type.
 */
package com.bravilia.aa.nativeapp

private val CallPeopleNoContentType: (Any?) -> (Any?) = { null }
