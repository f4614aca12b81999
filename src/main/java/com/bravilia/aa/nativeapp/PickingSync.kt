/*
 * Lists the four outcomes a picking sync attempt can be classified into.
 */
package com.bravilia.aa.nativeapp

enum class PickingSync { Updated, Deferred, Conflict, AccessDenied }
