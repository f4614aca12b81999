/*
 * Lists the metrics a cluster address can be edited by, each carrying its wire string.
 */
package com.bravilia.aa.nativeapp

internal enum class ClusterAddressMetric(val wire: String) {
    Faces("faces"),
    Size("sizeCm"),
}
