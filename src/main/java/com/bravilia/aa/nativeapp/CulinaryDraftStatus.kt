package com.bravilia.aa.nativeapp

/**
 * Stored by name in culinary_draft.state; a new row reads Local.
 */
enum class CulinaryDraftStatus {
    Local, Pending, Conflict, ConfirmStock, PhotoUnavailable, Retry, Revising;

    /** Handed on for sending (Pending) or revising a check already posted: the server's receipt decides. */
    val awaitingReceipt: Boolean get() = this == Pending || this == Revising
}
