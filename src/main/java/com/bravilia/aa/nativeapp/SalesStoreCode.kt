package com.bravilia.aa.nativeapp

/**
 * Extracts a store snapshot's code as a reusable function value.
 */
private val salesStoreCode: (StoreSnapshot) -> String = { it.code }
