/*
 * A suspend action that acknowledges one stored emergency id in the given inbox.
 */
package com.bravilia.aa.nativeapp

internal class SessionViewModelAcknowledgeEmergency(
    private val inbox: EmergencyInbox,
    private val id: Long,
) {
    suspend operator fun invoke() {
        inbox.acknowledge(id)
    }
}
