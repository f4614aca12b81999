/*
 * Zero-argument callback that forwards each invocation to calls.closeInviteDirectory().
 */
package com.bravilia.aa.nativeapp

private class CloseInviteDirectoryAction(
    private val calls: MessengerCalls,
) : Function0<Unit> {
    override fun invoke() {
        calls.closeInviteDirectory()
    }
}
