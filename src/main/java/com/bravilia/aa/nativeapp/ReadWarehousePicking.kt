/*
 * Reads a day's warehouse snapshot and yields its report picking, or null.
 */
package com.bravilia.aa.nativeapp

internal suspend fun SessionViewModel.readWarehousePicking(
    session: Session,
    day: String,
): ReportPickingIndex? = warehouse.reportPickingSnapshot(session, day)?.reportPicking
