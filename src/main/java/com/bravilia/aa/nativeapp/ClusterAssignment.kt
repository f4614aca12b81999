/*
 * Four outcomes of a cluster assignment; only Saved carries a name, possibly null.
 */
package com.bravilia.aa.nativeapp

sealed interface ClusterAssignment {
    data class Saved(val name: String?) : ClusterAssignment
    data object Queued : ClusterAssignment
    data object Rejected : ClusterAssignment
    data object Unavailable : ClusterAssignment
}
