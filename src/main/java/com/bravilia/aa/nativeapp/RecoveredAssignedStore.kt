/*
 * Rebuilds the profile's assigned store from its recovered directory, returning null without a
 * store code or cached directory.
 */
package com.bravilia.aa.nativeapp

internal suspend fun StorefrontRepository.recoveredAssignedStore(
    session: Session,
    title: String?,
): StorefrontStore? {
    val profile = session.profile
    val store = profile.storeCode ?: return null
    val cached = recoveredDirectory(session, culinaryScope(endpoint, session), store) ?: return null
    val snapshot = StoreSnapshot(
        endpoint = endpoint,
        organization = profile.organization,
        actorId = profile.id,
        code = store,
        title = title ?: store,
    )
    // Missing article counts count as zero, and summing as Long avoids Int overflow.
    return StorefrontStore(snapshot, cached.size, cached.sumOf { (it.articles ?: 0).toLong() })
}
