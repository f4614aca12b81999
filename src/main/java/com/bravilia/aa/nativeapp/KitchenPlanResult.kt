/*
 * Outcome of a plan read: optional plan plus failure and denial flags.
 */
package com.bravilia.aa.nativeapp

data class KitchenPlanResult(
    val plan: KitchenPlan?,
    val failed: Boolean = false,
    val denied: Boolean = false,
)
