/*
 * Pairs each weight action with its wire string and the status it expects.
 */
package com.bravilia.aa.nativeapp

enum class KitchenWeightAction(val wire: String, val expected: KitchenWeightStatus) {
    Propose("propose", KitchenWeightStatus.Pending),
    Approve("approve", KitchenWeightStatus.Approved),
    Reject("reject", KitchenWeightStatus.Rejected),
}
