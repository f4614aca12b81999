/*
 * Resolved storefront entry; viaBase marks a match on the number before a comma.
 */
package com.bravilia.aa.nativeapp

data class StorefrontMapMatch(val storefront: StorefrontEntry, val viaBase: Boolean)
