/*
 * An immutable row for one store, holding its code, its title and three integer counts.
 */
package com.bravilia.aa.nativeapp

data class IlliquidsHistoryStore(val code: String, val title: String, val checked: Int, val withPhoto: Int, val withoutPhoto: Int)
