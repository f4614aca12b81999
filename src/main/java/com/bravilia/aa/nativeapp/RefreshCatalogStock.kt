/*
 * Refreshes stock for the session without reusing its current data.
 */
package com.bravilia.aa.nativeapp

private suspend fun SessionViewModel.refreshCatalogStock(session: Session) {
    stock.refresh(session, reuseCurrent = false)
}
