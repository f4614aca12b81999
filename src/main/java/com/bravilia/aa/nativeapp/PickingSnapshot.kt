/*
 * Holds one picking state; its defaults give an empty snapshot that cannot collect.
 */
package com.bravilia.aa.nativeapp

data class PickingSnapshot(
    val stores: List<PickingStore> = emptyList(),
    val items: List<PickingItem> = emptyList(),
    val canCollect: Boolean = false,
    val pending: Map<String, PickingPending> = emptyMap(),
    val reportPicking: ReportPickingIndex? = null,
) {
    /**
     * A pending desired value wins when present; otherwise a null collected flag reads as false.
     */
    fun collected(item: PickingItem): Boolean =
        pending[item.id]?.desired ?: (item.collected == true)
}
