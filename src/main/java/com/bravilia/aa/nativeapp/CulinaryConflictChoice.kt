/*
 * Two-value choice type with constants AcceptServer and KeepLocal.
 */
package com.bravilia.aa.nativeapp

enum class CulinaryConflictChoice { AcceptServer, KeepLocal }
