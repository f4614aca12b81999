/*
 * Pairs a Session with a store code as one value-compared key.
 */
package com.bravilia.aa.nativeapp

internal data class StorefrontLiveScope(val session: Session, val store: String)
