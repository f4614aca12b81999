package com.bravilia.aa.nativeapp

/**
 * What a screen's inventory sync did (the illiquids screen's load branches on it): [Kind] names
 * the sync, [Result] its outcome.
 */
internal object InventorySync {
    enum class Kind { IlliquidsRefresh }

    sealed interface Result {
        data class Applied(val warning: Boolean) : Result
        data object RefreshTimeout : Result
        data object Unavailable : Result
        data object Conflict : Result
        data object InvalidResponse : Result
        data object Unauthorized : Result
        data object Inventory : Result
        data object Suspended : Result
        data object PayloadTooLarge : Result
    }
}

/** How much of the warehouse picking a report reads: [INDEX_ONLY] the index of picked articles. */
internal enum class PickingEnrichment { INDEX_ONLY }
