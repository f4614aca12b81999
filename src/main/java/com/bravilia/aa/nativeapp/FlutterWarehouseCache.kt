/*
 * Decides whether warehouse state that the Flutter side keeps in its shared preferences can be
 * reused for the current session, and writes picking results back into it. read first checks that
 * the native session and Flutter's own session have the same user, organization and store. It then
 * finds the preference key whose JSON-array suffix names that owner and returns a Snapshot over
 * the stored JSON object. Snapshot.update merges one item and the known stores into that object,
 * setAccess changes only the collect flag, and both persist through save.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class FlutterWarehouseCache(
  context: Context,
  private val endpoint: String,
  api: AuthApi,
) {
  private val preferences =
    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
  private val sessionReader = FlutterSessionReader(context, endpoint, api)

  fun read(session: Session): Snapshot? {
    val profile = session.profile
    // Sessions that cannot open the warehouse, platform root sessions and organizations in
    // ROOT_ORGANIZATIONS never get a snapshot.
    if (!profile.canOpenWarehouse || profile.isPlatformRoot || profile.organization in ROOT_ORGANIZATIONS) return null
    // Only reuse Flutter's warehouse data when Flutter's own session belongs to the same user and store.
    val flutterSession = sessionReader.read()?.profile
    if (
      flutterSession == null ||
      !flutterSession.canOpenWarehouse ||
      flutterSession.isPlatformRoot ||
      flutterSession.organization != profile.organization ||
      flutterSession.id != profile.id ||
      flutterSession.storeCode != profile.storeCode
    ) return null
    val snapshot = preferences.all
    val currentUrl = snapshot[AUTH_BASE_URL_KEY] as? String ?: return null
    if (currentUrl.trimEnd(*charArrayOf()) != endpoint.trimEnd(*charArrayOf())) return null
    // Any non-blank platform root username in the preferences blocks reuse.
    if (!(snapshot[PLATFORM_ROOT_USERNAME_KEY] as? String).isNullOrBlank()) return null
    val owner = listOf(
      currentUrl,
      profile.organization,
      profile.id,
      profile.storeCode,
    )
    // Reuses the first key whose suffix parses to the same four owner values. Otherwise it builds
    // a new key from the prefix followed by the JSON array of url, organization, id and store
    // code, which has no stored value yet, so the next line returns an empty snapshot.
    val key = snapshot.keys.firstOrNull { key ->
      key.startsWith(WAREHOUSE_PREFIX) &&
        matchesOwner(key.removePrefix(WAREHOUSE_PREFIX), owner)
    } ?: "${WAREHOUSE_PREFIX}${JSONArray(owner)}"
    val stored = snapshot[key] ?: return Snapshot(preferences, key, JSONObject())
    return try {
      // A value that is not a String, or text that is not a JSON object, gives null, so a damaged
      // entry is never overwritten through a snapshot.
      val text = stored as? String ?: return null
      Snapshot(preferences, key, JSONObject(text))
    } catch (_: JSONException) {
      null
    }
  }

  private fun matchesOwner(
    raw: String,
    owner: List<String?>,
  ): Boolean = try {
    val values = JSONArray(raw)
    // JSON nulls become Kotlin null before comparing, so a stored null matches a null owner field,
    // while numbers or other JSON types never equal the String owner values.
    values.length() == owner.size &&
      owner.indices.all { index ->
        owner[index] == (if (values.isNull(index)) null else values.opt(index))
      }
  } catch (_: JSONException) {
    false
  }

  /**
   * update and setAccess change data in place before saving, so data shows the change even when
   * the commit fails.
   */
  class Snapshot(
    private val preferences: SharedPreferences,
    private val key: String,
    internal val data: JSONObject,
  ) {
    @Suppress("LongParameterList")
    fun update(
      item: PickingItem,
      previous: PickingPending?,
      pending: PickingPending?,
      actor: String,
      stores: List<PickingStore>,
      canCollect: Boolean,
    ) {
      val cachedItems = mutableListOf<JSONObject>()
      val items = data.optJSONArray("items") ?: JSONArray()
      for (index in 0 until items.length()) {
        // Any element that is not a JSON object ends the whole update before anything is changed
        // or saved.
        items.optJSONObject(index)?.let(cachedItems::add) ?: return
      }
      val existing = cachedItems.firstOrNull { it.optString("") == item.id }
      if (existing != null) {
        // A cached row is left alone when its store code differs, or when it is pending under an
        // operation other than previous.attempt.
        val preservedLocalChange = existing.optString("store_code") != item.store ||
          (existing.opt("_pending") == true &&
            existing.opt("_operation") != previous?.attempt)
        if (preservedLocalChange) return
        // Example: cached version 5 against a pending submittedVersion of 4 returns here and keeps
        // the newer row. Without a pending change, item.version is compared instead.
        val preservedNewerCollection = existing.optLong("version") >
          (pending?.submittedVersion ?: item.version)
        if (preservedNewerCollection) return
      }
      // Without a pending change, only a row that is already pending is rewritten, which clears
      // its pending flag. An uncached item is never added here.
      if (pending == null && existing?.opt("_pending") != true) return
      val updated = JSONObject()
        .put("", item.id)
        .put("store_code", item.store)
        .put("product_id", item.article)
        .put("product_name", item.name)
        .put("barcode", item.barcode)
        .put("source", item.source)
        .put("quantity", item.quantity)
        .put("checked_at", item.checkedAt)
        .put("manager_name", item.manager)
        .put("actor_name", pending?.let { actor } ?: item.pickedBy)
        .put("collected", pending?.submitted ?: item.collected ?: JSONObject.NULL)
        .put("version", pending?.submittedVersion ?: item.version)
        .put("_pending", pending != null)
      if (pending != null) {
        // A pending change without an attempt makes requireNotNull throw IllegalArgumentException.
        val operation = requireNotNull(pending.attempt)
        updated.put("_operation", operation)
          .put("_conflict", pending.conflict)
      }
      val observed = existing?.opt("_ack_clock")
      if (observed != null) updated.put("_ack_clock", observed)
      // Identity comparison replaces exactly the existing row, and a new item is appended at the
      // end.
      val next = cachedItems.map { if (it === existing) updated else it }
      data.put(
        "items",
        JSONArray(if (existing == null) next + updated else next),
      )
      val cachedStores = mutableListOf<JSONObject>()
      val warehouseStores = data.optJSONArray("stores") ?: JSONArray()
      for (index in 0 until warehouseStores.length()) {
        warehouseStores.optJSONObject(index)?.let(cachedStores::add) ?: return
      }
      val codes = cachedStores.mapTo(mutableSetOf()) { it.optString("code") }
      // codes.add is true only for an unseen code, so cached stores and duplicates within stores
      // are skipped, keeping the first.
      val missingStores = stores.filter { codes.add(it.code) }.map { store ->
        JSONObject()
          .put("code", store.code)
          .put("title", store.title)
      }
      data.put("stores", JSONArray(cachedStores + missingStores))
      data.put("can_collect", canCollect)
      save()
    }

    /**
     * Saves only when an items array is cached and the stored flag differs.
     */
    fun setAccess(canCollect: Boolean) {
      if (data.optJSONArray("items") != null &&
        data.opt("can_collect") != canCollect
      ) {
        data.put("can_collect", canCollect)
        save()
      }
    }

    private fun save() {
      // commit() writes synchronously so a failed write can be reported.
      if (!preferences.edit().putString(key, data.toString()).commit()) {
        Log.w("FlutterWarehouseCache", "Unable to save warehouse state for Flutter rollback")
      }
    }
  }

  private companion object {
    val ROOT_ORGANIZATIONS = setOf("root", "master")

    const val AUTH_BASE_URL_KEY = "flutter.auth_base_url"
    const val PLATFORM_ROOT_USERNAME_KEY = "flutter.platform_root_username"
    const val WAREHOUSE_PREFIX = "flutter.warehouse:v1:"
  }
}
