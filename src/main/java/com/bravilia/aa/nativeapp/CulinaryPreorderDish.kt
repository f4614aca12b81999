/*
 * A plain value for one dish, with an optional group.
 */
package com.bravilia.aa.nativeapp

data class CulinaryPreorderDish(val id: String, val name: String, val group: String?)
