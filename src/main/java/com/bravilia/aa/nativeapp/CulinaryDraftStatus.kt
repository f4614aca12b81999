package com.bravilia.aa.nativeapp

/**
 * Stored by name in culinary_draft.state; a new row reads Local.
 */
enum class CulinaryDraftStatus { Local, Pending, Conflict, ConfirmStock, PhotoUnavailable, Retry, Revising }
