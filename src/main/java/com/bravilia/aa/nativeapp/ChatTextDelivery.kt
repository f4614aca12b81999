/*
 * Sealed result of sending chat text: one confirmed message or three unconfirmed states.
 */
package com.bravilia.aa.nativeapp

sealed interface ChatTextDelivery {
    data class Confirmed(val message: ChatMessage) : ChatTextDelivery
    data object Rejected : ChatTextDelivery
    data object Disconnected : ChatTextDelivery
    data object Unconfirmed : ChatTextDelivery
}
