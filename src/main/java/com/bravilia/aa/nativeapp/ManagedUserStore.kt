/*
 * Pairs a store code with its title for managed user assignment.
 */
package com.bravilia.aa.nativeapp

data class ManagedUserStore(val code: String, val title: String)
