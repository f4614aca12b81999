/*
 * Zero-argument callback that asks the session view model to refresh the archive.
 */
package com.bravilia.aa.nativeapp

private class ArchiveRefreshAction(private val model: SessionViewModel) : () -> Unit {
    override fun invoke() {
        model.refreshArchive()
    }
}
