package com.bravilia.aa.nativeapp

/**
 * A single draft wrapped in a data class, which gives value equality, hashing and copy.
 */
data class CulinaryPostingCheck(val draft: CulinaryDraft)
