/*
 * Draws the group of archived reports for one store at a lazy list index. It passes the store
 * name, its reports, whether the store is expanded and the current preparing value to
 * ArchiveReportGroup. Three MutableState holders are shared with the caller: the set of expanded
 * store names, the preparing value and the report whose menu is open. The menu callback writes the
 * chosen report into menu and is remembered only once, because it captures nothing specific to the
 * item. The toggle callback captures the store and is rebuilt whenever the store value changes.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Lazy list item content showing the archived reports of one store.
internal class ArchiveReportGroupItem(
    private val items: List<Map.Entry<String, List<ArchivedReport>>>,
    private val colors: ArchiveColors,
    private val expanded: MutableState<Set<String>>,
    private val preparing: MutableState<String?>,
    private val menu: MutableState<ArchivedReport?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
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
            // Splits the map entry into the store key and its report list; an index past the end
            // of items throws.
            val (store, reports) = items[index]
            composer.startReplaceGroup(1724276237)
            sourceInformation(composer, "C*153@8100L13,153@8115L152,153@8027L240:ArchiveScreen.kt#ps5ie7")
            // Remembered once: opens the menu for the chosen report.
            sourceInformationMarkerStart(composer, 55623923, "CC(remember):ArchiveScreen.kt#9igjgp")
            var onMenu = composer.rememberedValue()
            if (onMenu === Composer.Empty) {
                onMenu = { report: ArchivedReport -> menu.value = report }
                composer.updateRememberedValue(onMenu)
            }
            sourceInformationMarkerEnd(composer)
            // Remembered per store: expands or collapses the group.
            sourceInformationMarkerStart(composer, 55624542, "CC(remember):ArchiveScreen.kt#9igjgp")
            val storeChanged = composer.changed(store)
            var onToggle = composer.rememberedValue()
            if (storeChanged || onToggle === Composer.Empty) {
                // Toggling adds the store when it is absent and removes it when present. For
                // example, expanded {A} with store B gives {A, B}, and pressing again gives {A}.
                onToggle = {
                    expanded.value = if (store in expanded.value) expanded.value - store else expanded.value + store
                }
                composer.updateRememberedValue(onToggle)
            }
            sourceInformationMarkerEnd(composer)
            // Reading expanded.value and preparing.value here makes this item recompose when
            // either state changes.
            ArchiveReportGroup(store, reports, store in expanded.value, colors, preparing.value, onMenu as (ArchivedReport) -> Unit, onToggle as () -> Unit, composer, 196608)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
