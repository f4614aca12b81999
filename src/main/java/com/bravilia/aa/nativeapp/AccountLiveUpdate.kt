/*
 * Describes the live changes an account can report, as one closed set of event values. Variants
 * with no payload are singleton data objects, while the data classes carry the day, store,
 * product, conversation, user or flag that identifies what changed.
 */
package com.bravilia.aa.nativeapp

/**
 * Because the interface is sealed, a `when` over it can be exhaustive without an `else`, so adding
 * a variant forces every such `when` to handle it.
 */
internal sealed interface AccountLiveUpdate {
    data object TasksChanged : AccountLiveUpdate
    data object NotesChanged : AccountLiveUpdate
    data object ProfileChanged : AccountLiveUpdate
    data object BrandingChanged : AccountLiveUpdate
    data object RolePermissionsChanged : AccountLiveUpdate
    data object IlliquidsChanged : AccountLiveUpdate
    /**
     * Both fields are nullable, so handlers must accept an event with no day, no store, or
     * neither.
     */
    data class CulinaryChanged(val day: String?, val store: String?) : AccountLiveUpdate
    data class ClusterChanged(val product: String) : AccountLiveUpdate
    data class ClusterAddressChanged(val store: String) : AccountLiveUpdate
    /**
     * Unlike `NoSalesLocksChanged`, the store here may be null.
     */
    data class NoSalesChanged(val store: String?) : AccountLiveUpdate
    data class NoSalesLocksChanged(val store: String) : AccountLiveUpdate
    /**
     * This variant carries a whole string map as its payload.
     */
    data class NoSalesReportDates(val dates: Map<String, String>) : AccountLiveUpdate
    data class ChatChanged(val conversation: String) : AccountLiveUpdate
    data class ChatPresenceChanged(
        val user: String,
        val online: Boolean,
        val confirmedOrganization: Boolean
    ) : AccountLiveUpdate
    data class ChatTypingChanged(
        val conversation: String,
        val user: String,
        val name: String,
        val active: Boolean
    ) : AccountLiveUpdate
    data class ChatCallChanged(val event: ChatCallEvent) : AccountLiveUpdate
    data object ChatAvatarChanged : AccountLiveUpdate
    data object ChatDirectoryChanged : AccountLiveUpdate
    data class ChatCommunityChanged(val community: String) : AccountLiveUpdate
    data class EmergencyChanged(val alert: Boolean) : AccountLiveUpdate
    data class MaintenanceChanged(val active: Boolean, val message: String) : AccountLiveUpdate
    data object AppUpdateRequired : AccountLiveUpdate
    data object AnalyticsReady : AccountLiveUpdate
    data class Connected(val restored: Boolean, val confirmedOrganization: Boolean) : AccountLiveUpdate
    data object Disconnected : AccountLiveUpdate
}
