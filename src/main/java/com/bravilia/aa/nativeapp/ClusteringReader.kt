/*
 * Runs cluster reads and edits, each over its own short-lived socket. Each public function first
 * checks the profile's search permission and its inputs, then passes a request lambda to
 * withClusterSocket, which connects, authenticates and disconnects in a finally block. A reply
 * counts only when success is true and matchesOrganization accepts it. JSON rows become
 * ClusterProduct and ClusterAddress through clusterField and clusterNumber, which drop blank text
 * and bad numbers. The isCurrent callbacks are checked before writes, so a stale caller sends
 * nothing.
 */
package com.bravilia.aa.nativeapp

import io.socket.client.Socket
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chooses the action from which argument is null: a null address adds location as a new address, a
 * null location deletes the address, and both set renames it. Returns null on any failed check or
 * timeout, and a delete returns a receipt with no address.
 */
internal suspend fun StorefrontEditLocks.changeClusterLocation(
    session: Session,
    store: String,
    detail: ClusterDetail,
    address: ClusterAddress?,
    location: String?,
    isCurrent: () -> Boolean,
): ClusterLocationReceipt? {
    val profile = session.profile
    // A profile with a non-blank storeCode may only edit that store, and with both address and
    // location null there is nothing to send.
    if (!profile.canSearch || store.isBlank() || profile.storeCode?.takeIf(String::isNotBlank)?.let { it != store } == true || (address == null && location == null)) return null
    return withClusterSocket(session) { socket ->
        if (!isCurrent()) return@withClusterSocket null
        // The cluster id comes from the address, then from detail. Only if neither has one is a
        // cluster ensured by name: subgroup A and cluster 2 give "A-2". The reply must echo that
        // name and carry a positive id.
        val cluster = address?.clusterId ?: detail.clusterId ?: detail.product.run {
            val subgroup = subgroup ?: return@withClusterSocket null
            val cluster = cluster ?: return@withClusterSocket null
            val name = "$subgroup-$cluster"
            val response = socket.awaitAck("cluster:ensure", JSONObject().put("name", name)) ?: return@withClusterSocket null
            val object_ = response.optJSONObject("cluster")
            if (response.opt("success") != true || !response.matchesOrganization(profile.organization, false)
                || object_?.clusterField("name") != name) return@withClusterSocket null
            object_.clusterField("id")?.toLongOrNull()?.takeIf { it > 0 } ?: return@withClusterSocket null
        }
        // Checked again because ensuring the cluster waited on the server.
        if (!isCurrent()) return@withClusterSocket null
        val event = when {
            address == null -> "cluster:add_address"
            location == null -> "cluster:delete_address"
            else -> "cluster:update_address"
        }
        val body = JSONObject()
        // Adding needs the cluster and store. Update and delete name the address by id, and only
        // an update sends new text.
        if (address == null) body.put("clusterId", cluster).put("storeCode", store).put("address", location)
        else body.put("addressId", address.id).also { location?.let { created -> it.put("address", created) } }
        val response = socket.awaitAck(event, body) ?: return@withClusterSocket null
        if (response.opt("success") != true || !response.matchesOrganization(profile.organization, false)) return@withClusterSocket null
        // A delete expects no address back, so success alone is enough.
        if (location == null) return@withClusterSocket ClusterLocationReceipt(cluster, null)
        val created = response.optJSONObject("address")?.toClusterAddress(cluster, store) ?: return@withClusterSocket null
        // The returned address must keep the same id when renaming and hold exactly the requested
        // text, or the result is null.
        takeIf { address == null || created.id == address.id }?.takeIf { created.address == location }
            ?.let { ClusterLocationReceipt(cluster, created) }
    }
}

/**
 * Returns the server's parsed address only if it has the same id and the changed metric reads back
 * as sent. For example, setting Faces to 3 needs faces == 3 in the reply.
 */
internal suspend fun StorefrontEditLocks.updateClusterAddress(
    session: Session,
    store: String,
    address: ClusterAddress,
    metric: ClusterAddressMetric,
    value: Int,
    isCurrent: () -> Boolean,
): ClusterAddress? {
    val profile = session.profile
    if (!profile.canSearch || value <= 0 || store.isBlank() || profile.storeCode?.takeIf(String::isNotBlank)?.let { it != store } == true) return null
    return withClusterSocket(session) { socket ->
        if (!isCurrent()) return@withClusterSocket null
        val body = JSONObject().put("addressId", address.id).put(metric.wire, value)
        val response = socket.awaitAck("cluster:update_address", body) ?: return@withClusterSocket null
        if (response.opt("success") != true || !response.matchesOrganization(profile.organization, false)) return@withClusterSocket null
        val data = response.optJSONObject("address")?.toClusterAddress(address.clusterId, store) ?: return@withClusterSocket null
        data.takeIf { data.id == address.id && when (metric) {
            ClusterAddressMetric.Faces -> data.faces == value
            // Size is compared as a Double, so a sent 40 must come back as 40.0.
            ClusterAddressMetric.Size -> data.size?.equals(value.toDouble()) == true
        } }
    }
}

// A digit from 1 to 3 followed by one of the allowed letters.
internal fun isClusterValue(value: String) =
    value.length == 2 && value[0] in '1'..'3' && value[1] in "мсбо"

/**
 * Unlike the functions that return null, this one returns one of three outcomes. It is Rejected
 * for bad input, a refused reply or denied authentication, and Unavailable for a stale caller, a
 * missing ack, a connection failure or a timeout.
 */
internal suspend fun StorefrontEditLocks.assignCluster(
    session: Session,
    productId: String,
    value: String,
    isCurrent: () -> Boolean,
): ClusterAssignment {
    if (!session.profile.canSearch || productId.isBlank() || !isClusterValue(value)) return ClusterAssignment.Rejected
    // Passing Rejected as denied keeps failed authentication apart from the null results, which
    // the elvis below turns into Unavailable.
    return withClusterSocket(session, ClusterAssignment.Rejected) { socket ->
        if (!isCurrent()) return@withClusterSocket ClusterAssignment.Unavailable
        val body = JSONObject().put("productId", productId).put("clusterValue", value)
        val response = socket.awaitAck("cluster:assign", body) ?: return@withClusterSocket ClusterAssignment.Unavailable
        if (response.opt("success") == true && response.matchesOrganization(session.profile.organization, false)) {
            ClusterAssignment.Saved(response.clusterField("clusterName"))
        } else ClusterAssignment.Rejected
    } ?: ClusterAssignment.Unavailable
}

internal suspend fun StorefrontEditLocks.readCluster(
    session: Session,
    store: String,
    productId: String,
): ClusterDetail? {
    val profile = session.profile
    if (!profile.canSearch || store.isBlank() || productId.isBlank()
        || profile.storeCode?.takeIf(String::isNotBlank)?.let { it != store } == true) return null
    return withClusterSocket(session) { socket ->
        val body = JSONObject().put("productId", productId).put("storeCode", store)
        val response = socket.awaitAck("cluster:get_product", body) ?: return@withClusterSocket null
        if (response.opt("success") != true || !response.matchesOrganization(profile.organization, false)) {
            return@withClusterSocket null
        }
        val product = response.optJSONObject("product")?.toClusterProduct()
            ?.takeIf { it.id == productId } ?: return@withClusterSocket null
        // The cluster id is read from the same product object, and without a positive id no
        // addresses are parsed.
        val cluster = response.optJSONObject("product")?.clusterField("clusterId")
            ?.toLongOrNull()?.takeIf { it > 0 }
        // Only addresses of this cluster and store are kept, and for a repeated id the first row
        // wins.
        val addresses = cluster?.let { owner -> response.optJSONArray("addresses").objectRows()
            .mapNotNull { it.toClusterAddress(owner, store) }.distinctBy(ClusterAddress::id) }.orEmpty()
        val subgroup = product.subgroup
        val subgroupAck = subgroup?.let { name ->
            withTimeoutOrNull(4_000) {
                socket.awaitAck("cluster:get_subgroup_products", JSONObject().put("subgroup2", name))
            }
        }
        val productRows = subgroupAck
            ?.takeIf { it.opt("success") == true && it.matchesOrganization(profile.organization, false) }
            ?.optJSONArray("products")
        // Degraded is true only when a subgroup existed but its sibling rows were missing or
        // failed the checks.
        val degraded = subgroup != null && productRows == null
        val products = productRows.objectRows()
            .filter { obj -> obj.clusterField("subgroup2")?.let { it == subgroup } ?: true }
            .mapNotNull { it.toClusterProduct() }
            .distinctBy(ClusterProduct::id)
            .sortedBy { it.clusterName == null }
        ClusterDetail(product, addresses, products, degraded, cluster)
    }
}

/**
 * Returns null if no socket can be made, the connection fails, authentication gets no reply or 12
 * seconds pass. Returns denied when authentication replies without success or for another
 * organization.
 */
private suspend fun <T> StorefrontEditLocks.withClusterSocket(
    session: Session,
    denied: T? = null,
    request: suspend (Socket) -> T?,
): T? {
    val profile = session.profile
    val socket = newSocket(profile) ?: return null
    try {
        return withTimeoutOrNull(12_000) {
            if (!socket.awaitConnection()) return@withTimeoutOrNull null
            val auth = socket.authenticateStorefront(profile, session.chatSession)
                ?: return@withTimeoutOrNull null
            if (auth.opt("success") != true || !auth.matchesOrganization(profile.organization, true)) {
                return@withTimeoutOrNull denied
            }
            request(socket)
        }
    } finally {
        // This sits in the finally block so that a timeout or cancellation also removes the
        // listeners and closes the connection.
        socket.off()
        socket.disconnect()
    }
}

/**
 * Id and name are required, and clusterName falls back to the raw cluster value.
 */
private fun JSONObject.toClusterProduct(): ClusterProduct? {
    val product = clusterField("id") ?: return null
    val name = clusterField("name") ?: return null
    val cluster = clusterField("cluster")
    return ClusterProduct(
        id = product,
        name = name,
        subgroup = clusterField("subgroup2"),
        cluster = cluster,
        clusterName = clusterField("clusterName") ?: cluster,
        price = clusterNumber("price"),
    )
}

private fun JSONObject.toClusterAddress(cluster: Long, store: String): ClusterAddress? {
    // The row must name the expected cluster and store and have a positive id and non-blank text.
    // A negative or unparsable faces value becomes null.
    val owner = clusterField("cluster_id")?.toLongOrNull()?.takeIf { it == cluster } ?: return null
    if (clusterField("store_code") != store) return null
    val id = clusterField("id")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
    val place = clusterField("address") ?: return null
    return ClusterAddress(
        id,
        owner,
        place,
        clusterNumber("size_cm"),
        clusterField("faces")?.toIntOrNull()?.takeIf { it >= 0 },
        clusterField("photo1_url"),
        clusterField("photo2_url"),
    )
}

/**
 * Text is trimmed and blank text gives null. Ints and Longs become text, so an id of 5 reads "5",
 * while doubles, booleans and nulls give null.
 */
private fun JSONObject.clusterField(key: String): String? = when (val value = opt(key)) {
    is String -> value.trim().takeIf(String::isNotEmpty)
    is Int, is Long -> value.toString()
    else -> null
}

/**
 * Accepts numbers or numeric strings. NaN, infinity and negative values give null.
 */
private fun JSONObject.clusterNumber(key: String): Double? {
    val number = when (val value = opt(key)) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }
    return number?.takeIf { it.isFinite() && it >= 0 }
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
private fun JSONArray?.objectRows(): List<JSONObject> =
    this?.let { rows -> (0 until rows.length()).mapNotNull { rows.optJSONObject(it) } }.orEmpty()
