/*
 * Holds legend-mode state that Compose can observe. A tip can be opened only while active, exit
 * alone leaves any open tip in place, and reset clears both.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ArtLegendController {
    var active by mutableStateOf(false)
        private set

    var tip by mutableStateOf<ArtLegendTip?>(null)
        private set

    fun enter() {
        active = true
    }

    fun exit() {
        active = false
    }

    fun reset() {
        exit()
        closeTip()
    }

    fun open(item: ArtLegendTip) {
        if (active) tip = item
    }

    fun closeTip() {
        tip = null
    }
}
