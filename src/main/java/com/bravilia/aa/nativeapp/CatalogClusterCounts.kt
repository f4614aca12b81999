package com.bravilia.aa.nativeapp

// How many entries there are in total and how many of them are clustered.
data class CatalogClusterCounts(val total: Int, val clustered: Int)
