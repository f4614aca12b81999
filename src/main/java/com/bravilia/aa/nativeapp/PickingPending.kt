/*
 * Room row for a queued collect change, keyed by scope and request id, holding the wanted state
 * and the version it was based on.
 */
package com.bravilia.aa.nativeapp

import androidx.room.Entity

@Entity(
  tableName = "warehouse_pending",
  primaryKeys = ["scope", "requestId"],
) data class PickingPending(
  val scope: String, val requestId: String, val desired: Boolean, val baseVersion: Long, val attempt: String? = null,
  val submitted: Boolean? = null, val submittedVersion: Long? = null, val conflict: Boolean = false,
) {
  /**
   * Null means the acknowledged state already equals desired. Otherwise the request is rebased:
   * desired true, accepted false, version 5 gives baseVersion 5 with the submission fields
   * cleared.
   */
  fun afterAcknowledgement(accepted: Boolean, version: Long): PickingPending? =
    if (desired == accepted) null
    else copy(baseVersion = version, attempt = null, submitted = null, submittedVersion = null)
}
