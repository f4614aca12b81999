/*
 * Sends a kitchen weight change and confirms it from the server's echo or, failing that, from the
 * day's history. It then rereads the day's kitchen plan and wraps that snapshot in a receipt whose
 * message reflects both the confirmation and the snapshot state.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import org.json.JSONException

internal class KitchenWeightRepository(
    private val api: AuthApi,
    private val kitchen: KitchenPlanRepository,
) {
    suspend fun history(session: Session, day: String): List<KitchenWeightChange> =
        decodeKitchenWeightHistory(api.kitchenWeightHistory(session, day), day, session.profile.organization)

    suspend fun submit(session: Session, request: KitchenWeightRequest): KitchenWeightReceipt {
        val write = try {
            val response = api.changeKitchenWeight(session, request)
            val confirmed = KitchenWeightChange.decode(response, request.day)
            // A mismatched echo throws IOException, so it lands in the catch below and falls back
            // to the history check.
            if (!request.matches(confirmed)) invalidWeight()
            true
        } catch (error: AuthException) {
            // Only denial or bad credentials end early, skipping both the history check and the
            // plan reread.
            if (error.reason == AuthFailure.AccessDenied || error.reason == AuthFailure.InvalidCredentials) {
                return KitchenWeightReceipt(error = R.string.access_denied, denied = true)
            }
            false
        } catch (_: IOException) {
            false
        } catch (_: JSONException) {
            false
        }
        // The history is read only when the write was not confirmed, and any failure here counts
        // as unconfirmed.
        val confirmed = write || try {
            history(session, request.day).any { request.matches(it) }
        } catch (_: AuthException) {
            false
        } catch (_: IOException) {
            false
        } catch (_: JSONException) {
            false
        }
        val snapshot = kitchen.read(session, request.day)
        return when {
            // A denial on the reread wins even over a confirmed write.
            snapshot.denied -> KitchenWeightReceipt(snapshot, R.string.access_denied, true)
            confirmed && snapshot.failed -> KitchenWeightReceipt(
                snapshot,
                R.string.kitchen_weight_refresh_needed,
            )
            confirmed -> KitchenWeightReceipt(snapshot)
            else -> KitchenWeightReceipt(snapshot, R.string.kitchen_weight_failed)
        }
    }
}
