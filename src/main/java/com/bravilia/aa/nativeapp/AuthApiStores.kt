/*
 * Reads the store directory as a key-to-text map via readStoreDirectory.
 */
package com.bravilia.aa.nativeapp

import java.io.InputStream

internal fun readStores(stream: InputStream): Map<String, String> = readStoreDirectory(stream)
