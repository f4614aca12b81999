/*
 * Ties one account's push registration to a live socket session. serve runs for that session:
 * while permission allows, it registers tokens from newPushTokens and from a retried token fetch.
 * The binding field marks the current session, and register, the fetch loop and the finally block
 * each check it so that a replaced session neither emits nor clears shared state. permission
 * changes only through refreshPermission, so callers must invoke it whenever notification
 * permission may have changed.
 */
package com.bravilia.aa.nativeapp

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

/**
 * Acquires an FCM token, registers it for the current account over its socket, unregisters it
 * when the account or the notification permission changes, and exposes whether the system
 * permission prompt should be shown.
 */
class AccountPushRegistration(private val context: Context) {
    /**
     * Holds the latest canShowPushNotifications result, and serve collects it, so each change
     * restarts or stops the registration round.
     */
    private val permission = MutableStateFlow(false)
    private val mutablePermissionRequest = MutableStateFlow(false)
    val permissionRequest: StateFlow<Boolean> = mutablePermissionRequest.asStateFlow()

    private var binding: Binding? = null

    private var asked = false

    fun refreshPermission() {
        permission.value = canShowPushNotifications(context)
        val runtimeDenied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        // Offered only while a session is bound, not yet asked during this instance's lifetime,
        // and on API 33 or later when POST_NOTIFICATIONS is not granted.
        mutablePermissionRequest.value = binding != null && !asked && runtimeDenied
    }

    fun markPermissionAsked() {
        asked = true
        mutablePermissionRequest.value = false
    }

    suspend fun serve(socket: Socket, profile: Profile) {
        if (profile.isPlatformRoot || profile.organization.isBlank()) return
        val messaging = pushMessaging(context) ?: return
        val next = Binding(socket, PushAccount(profile.organization, profile.id))
        // Assigned before refreshPermission so that the prompt flag sees a bound session.
        binding = next
        refreshPermission()
        try {
            // collectLatest cancels the running round on every new value, and a false value also
            // removes any sent registration.
            permission.collectLatest { allowed ->
                if (!allowed) {
                    next.unregister()
                    return@collectLatest
                }
                coroutineScope {
                    // UNDISPATCHED starts the collector immediately, before the fetch loop's first
                    // attempt runs.
                    launch(start = CoroutineStart.UNDISPATCHED) {
                        newPushTokens.collect { token -> register(next, token) }
                    }

                    // Fetch the token with growing delays while this binding stays current and
                    // has not been registered with a token yet.
                    for (delayMs in listOf(0L, 2_000L, 4_000L, 6_000L)) {
                        if (delayMs > 0) delay(delayMs)
                        if (binding != next || next.token != null) break
                        // If fetching the token throws, retrying stops.
                        val task = runCatching { messaging.token }.getOrNull() ?: break
                        // Each attempt waits at most 10 s, and a timeout gives null, so the loop
                        // makes at most four attempts, at 0, 2, 6 and 12 s of added delay.
                        val token = withTimeoutOrNull(10_000L) { task.resultOrNull() }
                        if (next.token == null && token != null) register(next, token)
                        if (next.token != null) break
                    }
                    // Keeps the scope, and with it the token collector, alive until permission
                    // changes or serve is cancelled.
                    awaitCancellation()
                }
            }
        } finally {
            // Clears the foreground account only if it still belongs to this session.
            foregroundPushAccount.compareAndSet(next.account, null)
            if (binding == next) {
                binding = null
                mutablePermissionRequest.value = false
            }
        }
    }

    fun unregister(profile: Profile) {
        val current = binding ?: return
        // Ignores a profile other than the bound account.
        if (current.account != PushAccount(profile.organization, profile.id)) return
        binding = null
        mutablePermissionRequest.value = false
        current.unregister()
    }

    suspend fun deleteToken() {
        val messaging = pushMessaging(context) ?: return
        val task = runCatching { messaging.deleteToken() }.getOrNull() ?: return
        // The outcome is ignored, and the call waits at most 5 s for it.
        withTimeoutOrNull(5_000L) { task.resultOrNull() }
    }

    private fun register(binding: Binding, token: String) {
        // Uses an identity check, so a session that has been replaced cannot emit even for an
        // equal account.
        if (this.binding !== binding || token.isBlank() || !permission.value || !binding.socket.connected()) return
        // An unchanged token is not emitted again.
        if (binding.token == token) return
        // Remove the registration addressed by a stale token before publishing its replacement.
        binding.unregister()
        binding.socket.emit(
            "push:register",
            JSONObject()
                .put("token", token)
                .put("user_id", binding.account.userId)
                .put("platform", "android")
                .put("device_info", "android ${Build.DISPLAY}"),
        )
        binding.token = token
        foregroundPushAccount.set(binding.account)
    }

    private class Binding(val socket: Socket, val account: PushAccount) {
        var token: String? = null

        fun unregister() {
            foregroundPushAccount.compareAndSet(account, null)
            // Without a sent token there is no registration to remove.
            val staleToken = token ?: return
            token = null
            if (socket.connected()) {
                socket.emit("push:unregister", JSONObject().put("token", staleToken))
            }
        }
    }
}
