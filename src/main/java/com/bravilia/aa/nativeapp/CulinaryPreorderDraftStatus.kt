/*
 * There are three draft states, and the DAO stores each one by its exact name.
 */
package com.bravilia.aa.nativeapp

enum class CulinaryPreorderDraftStatus { Local, Pending, Conflict }
