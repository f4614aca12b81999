/*
 * Despite the history name, invoking this calls openIlliquidsArchive on the session model.
 */
package com.bravilia.aa.nativeapp

private class OpenIlliquidsHistory(private val model: SessionViewModel) : (() -> Unit) {
    override fun invoke() {
        model.openIlliquidsArchive()
    }
}
