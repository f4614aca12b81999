/*
 * Keeps the outcome of the latest refresh and queue sync, and combines it with a snapshot to give
 * at most one notice resource.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

data class PickingFeedback(
  val listUnavailable: Boolean = false, val queueDeferred: Boolean = false, @param:StringRes val failure: Int? = null,
) {
  /**
   * A refresh clears any earlier failure, and then applies its queue result on top when one is
   * present.
   */
  fun afterRefresh(result: PickingRefresh) = copy(listUnavailable = result.listUnavailable, failure = null)
    .let { current -> result.queue?.let { current.afterQueue(it) } ?: current }
  fun afterQueue(result: PickingSync) = copy(queueDeferred = result == PickingSync.Deferred,
    failure = if (result == PickingSync.AccessDenied) R.string.access_denied else null)
  /**
   * A stored failure wins, then any conflict, then deferral while work is pending, then an
   * unavailable list.
   */
  @StringRes fun notice(snapshot: PickingSnapshot): Int? = failure
    ?: if (snapshot.pending.values.any { it.conflict }) R.string.picking_conflict
    else if (queueDeferred && snapshot.pending.isNotEmpty()) R.string.picking_deferred
    else if (listUnavailable) R.string.picking_offline
    else null
}
