/*
 * Holds the set of string pairs that a replay reported as refreshed.
 */
package com.bravilia.aa.nativeapp

data class CulinaryReplayResult(val refreshed: Set<Pair<String, String>>)
