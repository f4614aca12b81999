/*
 * Hides the price, store SSR or status data the refresh lacked, and missing prices also clear
 * averagedPrice in access.
 */
package com.bravilia.aa.nativeapp

internal suspend fun IlliquidsReadRepository.applyRefreshHides(
    scope: String,
    prices: Boolean,
    storeSsr: Boolean,
    status: Boolean,
) {
    if (!prices) {
        dao.hidePrices(scope)
        dao.access(scope)?.let { dao.saveAccess(it.copy(averagedPrice = false)) }
    }
    if (!storeSsr) dao.hideStoreSsr(scope)
    if (!status) dao.hideStatus(scope)
}
