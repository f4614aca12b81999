/*
 * Loads a day's kitchen plan and a product's order revisions through AuthApi, checking each
 * response against the request. read decodes the network plan and hands it to the optional
 * publishNetworkResult callback. It then stores the plan in the Room cache under a scope built by
 * culinaryScope from the endpoint and session, pruning in the same transaction. An IO, JSON or
 * non-denial auth error makes read fall back to the cached plan, marked failed, while an
 * access-denied error revokes that scope's cache instead.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class KitchenPlanRepository(
    private val database: SessionDatabase,
    private val api: AuthApi,
    private val endpoint: String,
) {
    private val dao = database.kitchenPlans()
    /**
     * Every failed check, a missing or non-object row, or more than 10,000 rows goes to
     * invalidPlan; the returned list keeps the response's row order.
     */
    suspend fun orderHistory(
        session: Session,
        day: String,
        period: KitchenPeriod,
        product: String,
    ): List<KitchenOrderRevision> {
        val root = api.kitchenOrderHistory(session, day, period, product)
        // A missing target_date yields null, which never equals day, so it fails too; org_code and
        // control_slot are compared only when present.
        if (root.culinaryText("target_date") != day) invalidPlan()
        root.culinaryText("org_code")?.let { if (it != session.profile.organization) invalidPlan() }
        root.culinaryText("control_slot")?.let { if (it != period.wire) invalidPlan() }
        val rows = root.optJSONArray("rows") ?: invalidPlan()
        if (rows.length() > 10_000) invalidPlan()
        return (0 until rows.length()).map { index ->
            val row = rows.optJSONObject(index) ?: invalidPlan()
            if (row.required("product_id") != product) invalidPlan()
            KitchenOrderRevision(
                quantity = row.weight(),
                delta = row.optionalWeight("delta_kg"),
                reason = row.culinaryText("reason").orEmpty(),
                actor = row.culinaryText("actor_name").orEmpty(),
                changedAt = row.culinaryText("changed_at"),
            )
        }
    }
    suspend fun revoke(session: Session) {
        dao.revoke(culinaryScope(endpoint, session, true))
    }
    suspend fun read(
        session: Session,
        day: String,
        publishNetworkResult: suspend (KitchenPlanResult) -> Unit = {},
    ): KitchenPlanResult = withContext(Dispatchers.IO) {
        val scope = culinaryScope(endpoint, session, true)
        val organization = session.profile.organization
        try {
            val plan = KitchenPlan.decode(
                api.kitchenPlan(session, day),
                day,
                organization,
                session.culinaryAccess.value.viewTrial,
            )
            val result = KitchenPlanResult(plan)
            // The result is published before the cache write, so callers see fresh data even if
            // saving is slow or fails.
            publishNetworkResult(result)
            try {
                database.withTransaction {
                    dao.save(
                        CachedKitchenPlan(
                            scope,
                            day,
                            plan.cache,
                            System.currentTimeMillis(),
                        ),
                    )
                    // Prune runs inside the same transaction as save, so a SQLiteException rolls
                    // both back together.
                    dao.prune(scope)
                }
            } catch (_: SQLiteException) {
                // A failed cache write is ignored; the network result is still returned.
            }
            result
        } catch (error: AuthException) {
            // Denial publishes a plan-less result, drops this scope's cached plans and skips the
            // cache fallback; other auth failures still read the cache.
            if (error.reason == AuthFailure.AccessDenied) {
                val denied = KitchenPlanResult(plan = null, failed = true, denied = true)
                publishNetworkResult(denied)
                dao.revoke(scope)
                return@withContext denied
            }
            readCache(scope, day, organization, session)
        } catch (_: IOException) {
            readCache(scope, day, organization, session)
        } catch (_: JSONException) {
            readCache(scope, day, organization, session)
        }
    }
    // Falls back to the cached plan for this scope and day, marked as failed.
    private suspend fun readCache(
        scope: String,
        day: String,
        organization: String,
        session: Session,
    ): KitchenPlanResult {
        // With no cached row or an undecodable payload, plan is null but failed is still true.
        val cached = dao.plan(scope, day)
        val plan = try {
            cached?.let {
                KitchenPlan.decode(JSONObject(it.payload), day, organization, session.culinaryAccess.value.viewTrial)
            }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
        return KitchenPlanResult(plan, failed = true)
    }
}
