/*
 * Returns the store tasks assigned to the session's user, either from a locally stored snapshot or
 * from the server. refresh fetches the task list, filters it through decodeAssigned and stores
 * only the accepted raw rows as JSON text under a scope built from the endpoint and session. saved
 * reads that text back and runs the same filter again for the current session. task fetches a
 * single task and applies the same filter to it. Access-denied or invalid-credential errors during
 * refresh delete the stored snapshot.
 */
package com.bravilia.aa.nativeapp

import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StoreTasksRead(
    private val dao: StoreTaskDao,
    private val api: AuthApi,
    private val endpoint: String,
) {
    /**
     * Makes refresh calls run one at a time, so fetch-and-store sequences do not overlap; saved
     * and task do not take this lock.
     */
    private val refreshMutex = Mutex()

    suspend fun saved(session: Session): List<AssignedStoreTask> {
        val scope = culinaryScope(endpoint, session)
        val rawTasks = dao.read(scope)
            ?: return emptyList()
        return try {
            // Malformed stored JSON yields an empty list rather than failing.
            decodeAssigned(JSONArray(rawTasks), session).first
        } catch (ex: JSONException) {
            emptyList()
        } catch (ex: IOException) {
            emptyList()
        }
    }

    suspend fun refresh(session: Session): List<AssignedStoreTask> = refreshMutex.withLock {
        val scope = culinaryScope(endpoint, session)
        try {
            val response: JSONObject = api.assignedStoreTasks(session)
            // A response without a tasks array is reported as an IOException, and nothing is
            // stored.
            val rawTasks = response.optJSONArray("tasks") ?: throw IOException("Missing tasks list")
            val (tasks, allowedTasks) = decodeAssigned(rawTasks, session)
            // Only the rows that passed the filter are saved, in server order.
            dao.put(StoreTaskSnapshot(scope, allowedTasks.toString()))
            tasks
        } catch (ex: AuthException) {
            // Drop the cached snapshot once the server refuses access.
            if (ex.reason == AuthFailure.AccessDenied || ex.reason == AuthFailure.InvalidCredentials) {
                dao.clear(scope)
            }
            // Other failure reasons leave the snapshot in place, and every AuthException still
            // reaches the caller.
            throw ex
        }
    }

    suspend fun task(session: Session, id: String): AssignedStoreTask {
        val return_body = api.assignedStoreTask(session, id)
        // Wrapping the object in an array lets the single task go through the same organization
        // and executor checks.
        val rawTask = JSONArray().put(return_body)
        val task = decodeAssigned(rawTask, session).first.singleOrNull()
        // A task that was filtered out or that carries a different id is reported as access
        // denied.
        if (task == null || task.id != id) throw AuthException(AuthFailure.AccessDenied)
        return task
    }

    // Keeps unique tasks of the user's organization that list the user as an executor, newest first.
    private fun decodeAssigned(rows: JSONArray, session: Session): Pair<List<AssignedStoreTask>, JSONArray> {
        val tasks = mutableListOf<AssignedStoreTask>()
        val allowedTasks = JSONArray()
        val ids = mutableSetOf<String>()
        repeat(rows.length()) { index ->
            val raw = rows.getJSONObject(index)
            val rawOrganization = raw.taskText("org_code")
            // Rows without an org_code are kept; rows whose code differs from the profile's
            // organization are skipped.
            if (rawOrganization != null && rawOrganization != session.profile.organization) return@repeat
            val task = AssignedStoreTask.fromWire(raw)
            // The executor check runs first, so only accepted tasks are recorded in ids, and a
            // repeated id keeps its first occurrence.
            if (session.profile.id in task.executors && ids.add(task.id)) {
                tasks += task
                allowedTasks.put(raw)
            }
        }
        // Only the returned task list is sorted; allowedTasks keeps the input order.
        return tasks.sortedByDescending { it.createdMillis } to allowedTasks
    }
}
