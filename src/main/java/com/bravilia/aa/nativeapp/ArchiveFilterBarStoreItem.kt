/*
 * Draws one store chip of the archive filter bar for a lazy list index. The chip is marked
 * selected when the current filters already name that store's code. Tapping the chip asks the
 * model to filter the archive with a copy of the filters whose store is set to that code. The
 * click lambda is kept in the composition's remembered slot and is rebuilt only when the model,
 * filters or store instance changes. Otherwise the same lambda is passed on each recomposition.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Lazy list item content showing one store chip of the archive filter bar.
internal class ArchiveFilterBarStoreItem(
    private val items: List<ArchiveStore>,
    private val filters: ArchiveFilters,
    private val colors: ArchiveColors,
    private val model: SessionViewModel
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Adds a changed (4) or same (2) mark for the scope and a changed (32) or same (16) mark
        // for the index, but only when the caller's flags leave those bits empty. For example, a
        // new scope with the same index gives dirty = changed or 20.
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val store: ArchiveStore = items[index]
            composer.startReplaceGroup(-841511435)
            sourceInformation(composer, "CN(store)*195@10103L93,195@10024L172:ArchiveScreen.kt#ps5ie7")
            // Remembered click handler, recreated when the model, the filters or the store change.
            sourceInformationMarkerStart(composer, 249951583, "CC(remember):ArchiveScreen.kt#9igjgp")
            val invalid = composer.changedInstance(model) or composer.changedInstance(filters) or composer.changedInstance(store)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = { model.filterArchive(filters.copy(store = store.code)) }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            ArchiveStoreChip(store.code, store.count, filters.store == store.code, colors, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the chip drawn last time for this item is kept.
            composer.skipToGroupEnd()
        }
    }
}
