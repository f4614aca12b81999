/*
 * Declares storage for illiquid candidates, checks, store stock and per-scope access records. Most
 * calls take a scope string, and the read-rights and refresh helpers drive the restrict, hide and
 * access methods.
 */
package com.bravilia.aa.nativeapp

/**
 * The SQL surface behind [IlliquidsReadRepository].
 */
interface IlliquidsReadDao {
    suspend fun candidates(scope: String, catalogScope: String, averagedPrice: Boolean?): List<IlliquidsCatalogPosition>
    /**
     * Unlike the other members this is not suspend, so it runs on the caller's thread.
     */
    fun insertCandidates(candidates: List<IlliquidsCandidate>)
    suspend fun clearCandidates(scope: String)
    suspend fun restrictCandidates(scope: String, store: String)
    suspend fun insertChecks(rows: List<IlliquidsCheck>)
    suspend fun checks(scope: String): List<IlliquidsCheck>
    suspend fun saveCheck(row: IlliquidsCheck)
    suspend fun clearChecks(scope: String)
    suspend fun restrictChecks(scope: String, store: String)

    suspend fun stockChart(scope: String): List<IlliquidsStoreStock>
    /**
     * Null means the scope has no access record, and the helpers then skip updating it.
     */
    suspend fun access(scope: String): IlliquidsAccess?
    suspend fun saveAccess(access: IlliquidsAccess)
    suspend fun clearAccess(scope: String)
    suspend fun hidePrices(scope: String)
    suspend fun hideStoreSsr(scope: String)
    suspend fun hideStatus(scope: String)
    suspend fun restrictCoverage(scope: String, coverage: String)
}
