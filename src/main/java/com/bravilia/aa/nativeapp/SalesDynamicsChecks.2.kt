/*
 * Switches to the main dispatcher and hands the session's sales-dynamics update a transform that
 * overwrites only its completed and total counts.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun checkSalesDynamics(
    model: SessionViewModel,
    dynamics: SessionScreen.SalesDynamics,
    session: Session,
    completed: Int,
    total: Int,
) = withContext(Dispatchers.Main) {
    model.loadSalesDynamicsUpdate(dynamics, session) { current ->
        current.copy(completed = completed, total = total)
    }
}
