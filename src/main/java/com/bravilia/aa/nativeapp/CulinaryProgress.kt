/*
 * State of a culinary task: waiting, complete or empty.
 */
package com.bravilia.aa.nativeapp

enum class CulinaryProgress{Waiting,Complete,Empty}
