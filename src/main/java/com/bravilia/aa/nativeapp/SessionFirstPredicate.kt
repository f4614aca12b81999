/*
 * Returns true for a screen once the session has no active no-sales load, or that load no longer
 * blocks live refresh.
 */
package com.bravilia.aa.nativeapp

internal class SessionFirstPredicate(
    private val model: SessionViewModel,
    private val session: Session,
) {
    internal suspend operator fun invoke(screen: SessionScreen): Boolean {
        val sales = model.activeNoSalesLive(session, screen)
        return sales == null || !with(model) { sales.blocksLiveRefresh }
    }
}
