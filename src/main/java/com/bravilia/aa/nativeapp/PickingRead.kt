/*
 * Reads the warehouse picking snapshot for the current culinary day.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.readPickingSnapshot(session: Session) =
    warehouse.reportPickingSnapshot(session, culinaryDay())
