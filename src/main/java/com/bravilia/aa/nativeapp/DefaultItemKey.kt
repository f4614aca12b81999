/*
 * Key function that returns null for every item it is given.
 */
package com.bravilia.aa.nativeapp

object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
