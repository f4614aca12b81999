/*
 * Starts the per-session background jobs, then forwards each update from the signals channel to
 * the collector until that channel closes or the loop throws. The finally block then cancels every
 * job it started, and waits only for the report-date job to finish.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runAccountSession(
  pushRegistration: AccountPushRegistration?,
  chat: AccountChat?,
  managedUsers: ManagedUserChannel?,
  chatReadOnly: Boolean,
  profile: Profile,
  signals: Channel<AccountLiveUpdate>,
  collector: FlowCollector<AccountLiveUpdate>,
  organizationConfirmed: Boolean,
  socket: Socket,
  maintenanceRequests: Channel<Unit>,
  accepted: AtomicBoolean,
  reportDateRequests: Flow<Unit>
) {
  // Push registration runs only when the organization is confirmed and chat is not read-only.
  val push = pushRegistration
    ?.takeIf { organizationConfirmed && !chatReadOnly }
    ?.let { launch { servePushRegistration(it, socket, profile) } }
  // UNDISPATCHED runs chat and managed-user handling on the current thread up to their first
  // suspension, before the signal loop starts.
  val chatJob = chat?.let { launch(start = CoroutineStart.UNDISPATCHED) { serveChatCommands(it, socket, chatReadOnly) } }
  val managedUsersJob = managedUsers?.let {
    launch(start = CoroutineStart.UNDISPATCHED) { runManagedUserCommands(it, socket) }
  }
  // Maintenance is skipped when chat is read-only or the role is root.
  val maintenance = if (chatReadOnly || profile.role == "root") {
    null
  } else {
    launch { runMaintenanceLoop(maintenanceRequests, profile, accepted, signals, socket) }
  }
  val reportDates = launch { collectReportDateRequests(reportDateRequests, accepted, profile, signals, socket) }
  try {
    for (signal in signals) collector.emit(signal)
  } finally {
    push?.cancel()
    chatJob?.cancel()
    managedUsersJob?.cancel()
    maintenance?.cancel()
    reportDates.cancelAndJoin()
  }
}
