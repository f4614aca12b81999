/*
 * Zero-argument callback that asks the session view model to leave the archive.
 */
package com.bravilia.aa.nativeapp

private class ArchiveLeaveAction(private val model: SessionViewModel) : () -> Unit {
    override fun invoke() {
        model.leaveArchive()
    }
}
