/*
 * Holds one decoded history day: checkpoints and shipment amounts keyed by slot, plus optional
 * means, adjusted-mean slots and shipment badges.
 */
package com.bravilia.aa.nativeapp

import java.math.BigDecimal

data class CulinaryHistoryDay(
    val date: String,
    val checkpoints: Map<CulinarySlot, CulinaryHistoryCheckpoint>,
    val shipments: Map<CulinarySlot, BigDecimal>,
    val intervalMeans: Map<CulinarySlot, BigDecimal> = emptyMap(),
    val adjustedMeans: Set<CulinarySlot> = emptySet(),
    val shipmentBadges: Map<CulinarySlot, CulinaryShipmentBadgeData> = emptyMap(),
)
