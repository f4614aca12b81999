/*
 * Turns each AccountLiveUpdate into work for one Session. Some updates change view-model state
 * directly. Others send a signal into one of many refresh channels with trySend, and whoever reads
 * that channel does the reload. Most branches first ask the viewModel whether the matching screen
 * is active for this session, and do nothing when it is not. trySend never suspends, so emit
 * returns without waiting on any channel consumer. A Connected update with restored set fans out
 * to most of the channels at once.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * inbox, chat and userChannel may be null; a null one turns off only the branch that uses it.
 */
internal class AccountLiveUpdateCollector(
    private val viewModel: SessionViewModel,
    private val session: Session,
    private val inbox: EmergencyInbox?,
    private val emergencyChanges: Channel<Boolean>,
    private val tasks: Channel<Unit>,
    private val noSalesDates: Channel<Unit>,
    private val profileChanges: Channel<Boolean>,
    private val appUpdateChecks: Channel<Unit>,
    private val noteChanges: Channel<Unit>,
    private val noSalesUpdates: Channel<Unit>,
    private val illiquidsUpdates: Channel<Unit>,
    private val chatRefreshes: Channel<Unit>,
    private val chatDirectoryRefreshes: Channel<Unit>,
    private val branding: Channel<Unit>,
    private val noSalesLockChanges: Channel<Unit>,
    private val chat: AccountChat?,
    private val userChannel: ManagedUserChannel?,
    private val avatarRefreshes: Channel<Unit>,
    private val clusteringUpdates: Channel<Pair<String?, String?>>,
    private val chatCommunityRefreshes: Channel<Unit>,
) : FlowCollector<AccountLiveUpdate> {
    override suspend fun emit(update: AccountLiveUpdate) {
        when (update) {
            is AccountLiveUpdate.Connected -> {
                // Replace the status when none is set, when it belongs to another Session
                // (compared by identity), or when it reads disconnected; a connected status
                // already held for this session is left as it is.
                if (
                    viewModel.mutableAccountSocketStatus.value.let { status ->
                        status == null || status.session !== session || !status.connected
                    }
                ) {
                    viewModel.mutableAccountSocketStatus.value = AccountSocketStatus(session, true)
                }
                // false is sent only when an inbox exists.
                if (inbox != null) emergencyChanges.trySend(false)
                if (update.confirmedOrganization && viewModel.activeStoreTasks(session) != null) {
                    tasks.trySend(Unit)
                }
                // Skip the nudge while the overview is already refreshing.
                viewModel.activeNoSalesOverview(session)?.takeUnless { it.refreshing }?.let { noSalesDates.trySend(Unit) }
                // The steps below run only on a restored connection, not on every Connected
                // update.
                if (update.restored) {
                    profileChanges.trySend(false)
                    appUpdateChecks.trySend(Unit)
                    if (update.confirmedOrganization && viewModel.mutableScreen.value is SessionScreen.Notes) {
                        noteChanges.trySend(Unit)
                    }
                    if (viewModel.activeNoSalesLive(session) != null || viewModel.activeAnalyticsDashboard(session) != null) {
                        noSalesUpdates.trySend(Unit)
                    }
                    if (viewModel.activeIlliquids(session) != null || viewModel.activeAnalyticsDashboard(session) != null) {
                        illiquidsUpdates.trySend(Unit)
                    }
                    if (update.confirmedOrganization) {
                        viewModel.activeClustering(session)?.let { screen -> requestClusteringRefresh(clusteringUpdates, screen) }
                    }
                    if (viewModel.messengerFor(session) != null) chatRefreshes.trySend(Unit)
                    // A group conversation also refreshes the directory, on top of the chat
                    // refresh above.
                    if (viewModel.messengerFor(session)?.conversation?.type == "group") chatDirectoryRefreshes.trySend(Unit)
                    // Null day and store leave the report refresh unscoped.
                    viewModel.scheduleCulinaryReportRefresh(session, null, null)
                    viewModel.receiveAnalyticsNotice()
                    branding.trySend(Unit)
                }
            }
            AccountLiveUpdate.Disconnected -> {
                // Mirror of the Connected check: write a disconnected status unless this session
                // is already marked disconnected; a null status also gets written.
                if (viewModel.mutableAccountSocketStatus.value?.let { it.session === session && !it.connected } != true) {
                    viewModel.mutableAccountSocketStatus.value = AccountSocketStatus(session, false)
                }
            }
            AccountLiveUpdate.TasksChanged -> if (viewModel.activeStoreTasks(session) != null) tasks.trySend(Unit)
            AccountLiveUpdate.NotesChanged -> if (viewModel.mutableScreen.value is SessionScreen.Notes) noteChanges.trySend(Unit)
            AccountLiveUpdate.IlliquidsChanged -> if (viewModel.activeIlliquids(session) != null || viewModel.activeAnalyticsDashboard(session) != null) illiquidsUpdates.trySend(Unit)
            is AccountLiveUpdate.ClusterChanged -> viewModel.activeClustering(session)?.let { screen ->
                if (screen.product?.id == update.product || screen.detail?.subgroupProducts?.isNotEmpty() == true) requestClusteringRefresh(clusteringUpdates, screen)
            }
            is AccountLiveUpdate.ClusterAddressChanged -> viewModel.activeClustering(session)?.let { screen ->
                if (screen.storeCode == update.store) requestClusteringRefresh(clusteringUpdates, screen)
            }
            is AccountLiveUpdate.CulinaryChanged -> {
                viewModel.receiveCulinaryPreorderChange(session, update.day)
                viewModel.scheduleCulinaryReportRefresh(session, update.day, update.store)
                // Wake the kitchen home only for an empty store code and a day that is null or
                // equal to culinaryDay().
                if (
                    update.store == "" &&
                    (update.day == null || update.day == culinaryDay())
                ) {
                    val kitchenHome = viewModel.mutableScreen.value as? SessionScreen.Home
                    if (
                        viewModel.culinaryReportsForeground &&
                        kitchenHome != null &&
                        kitchenHome.session === session &&
                        !kitchenHome.offline &&
                        !kitchenHome.isBusy &&
                        kitchenHome.loginSync == null
                    ) {
                        // Each qualifying change bumps the counter (for example 3 to 4), so
                        // repeated changes always produce a new value for observers.
                        viewModel.kitchenHomeWake.value = viewModel.kitchenHomeWake.value + 1L
                    }
                }
            }
            AccountLiveUpdate.AnalyticsReady -> viewModel.receiveAnalyticsNotice()
            AccountLiveUpdate.BrandingChanged -> branding.trySend(Unit)
            AccountLiveUpdate.ProfileChanged -> profileChanges.trySend(true)
            is AccountLiveUpdate.MaintenanceChanged -> {
                // Maintenance is applied only when the current screen's accountHome belongs to
                // this session; an inactive update clears the notice to null.
                viewModel.mutableScreen.value.accountHome
                ?.takeIf { it.session === session }
                ?.let {
                    viewModel.mutableMaintenance.value = if (update.active) {
                        MaintenanceNotice(session, update.message)
                    } else {
                        null
                    }
                }
            }
            is AccountLiveUpdate.EmergencyChanged -> emergencyChanges.trySend(update.alert)
            AccountLiveUpdate.RolePermissionsChanged -> {
                viewModel.refreshCulinaryAccess(session)
                val current = viewModel.mutableScreen.value
                // Order matters: the role-permissions screen reloads first, then the search screen
                // reloads its stores, and any other screen falls back to a profile refresh.
                when {
                    current is SessionScreen.RolePermissions && current.home.session === session ->
                        viewModel.reloadRolePermissions()
                    current is SessionScreen.Search && current.home.session === session ->
                        viewModel.loadCatalogSearchStores()
                    else -> profileChanges.trySend(false)
                }
            }
            AccountLiveUpdate.AppUpdateRequired -> appUpdateChecks.trySend(Unit)
            is AccountLiveUpdate.NoSalesChanged -> {
                val live = viewModel.activeNoSalesLive(session)
                // An open analytics dashboard refreshes whatever the store is. Otherwise a null
                // store on either side matches everything: with live.store "S1", update.store "S2"
                // sends nothing, while update.store null sends.
                if (viewModel.activeAnalyticsDashboard(session) != null) {
                    noSalesUpdates.trySend(Unit)
                } else if (
                    live != null &&
                    (live.store == null || update.store == null || update.store == live.store)
                ) {
                    noSalesUpdates.trySend(Unit)
                }
            }
            is AccountLiveUpdate.NoSalesReportDates -> {
                // The allowed set holds the codes of the stores in the current overview, or is
                // empty when there is no overview.
                viewModel.activeNoSalesOverview(session)?.let { current ->
                    val allowedStores = current.overview?.stores.orEmpty().mapTo(mutableSetOf()) { it.code }
                    viewModel.updateNoSales(current.home) {
                        // Keys outside that set are dropped, for example dates for A and B with
                        // overview stores {A} keep only A; the result replaces allReportDates
                        // entirely.
                        val dates = update.dates.filterKeys { code -> code in allowedStores }
                        it.copy(
                            allReportDates = dates,
                        )
                    }
                }
            }
            is AccountLiveUpdate.NoSalesLocksChanged -> {
                val live = viewModel.activeNoSalesLive(session)
                if (live?.store == update.store) noSalesLockChanges.trySend(Unit)
            }
            is AccountLiveUpdate.ChatChanged -> {
                val current = viewModel.messengerFor(session)
                // A messenger with no open conversation refreshes on any chat change; otherwise
                // the conversation id must match.
                if (
                    current != null &&
                    (current.conversation == null || current.conversation.id == update.conversation)
                ) {
                    chatRefreshes.trySend(Unit)
                }
            }
            is AccountLiveUpdate.ChatPresenceChanged -> {
                // Presence reaches chat only for a confirmed organization, but reaches userChannel
                // whenever that channel exists.
                if (update.confirmedOrganization) chat?.updatePresence(update.user, update.online)
                userChannel?.presenceChanged(update.user, update.online)
            }
            is AccountLiveUpdate.ChatTypingChanged -> viewModel.receiveChatTyping(session, update)
            AccountLiveUpdate.ChatAvatarChanged -> avatarRefreshes.trySend(Unit)
            AccountLiveUpdate.ChatDirectoryChanged -> chatDirectoryRefreshes.trySend(Unit)
            is AccountLiveUpdate.ChatCallChanged -> if (chat?.peer?.value?.connected() == true) {
                // On every call event received while the peer reports connected, bind is called
                // before receive.
                viewModel.messengerCalls.bind(chat)
                viewModel.messengerCalls.receive(chat, update.event)
            }
            is AccountLiveUpdate.ChatCommunityChanged -> {
                val current = viewModel.messengerFor(session)
                // Community refreshes happen only on the Communities tab, and only for no open
                // community or the matching community id.
                if (
                    current != null &&
                    current.tab == MessengerTab.Communities &&
                    (current.community == null || current.community.id == update.community)
                ) {
                    chatCommunityRefreshes.trySend(Unit)
                }
            }
        }
    }
}
