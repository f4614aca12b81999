/*
 * Exposes the Flutter session reader's read method as a plain session supplier.
 */
package com.bravilia.aa.nativeapp

internal fun storefrontSessionReader(reader: FlutterSessionReader): () -> Session? = reader::read
