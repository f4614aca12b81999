/*
 * Zero-argument callback that closes the archive through the session view model when invoked.
 */
package com.bravilia.aa.nativeapp

private class ArchiveCloseAction(private val model: SessionViewModel) : () -> Unit {
    override fun invoke() {
        model.closeArchive()
    }
}
