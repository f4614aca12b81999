/*
 * Lists the states a weight change can have, each with its wire value and a string resource for
 * its title.
 */
package com.bravilia.aa.nativeapp

enum class KitchenWeightStatus(val wire: String, val title: Int) {
    Pending("pending", R.string.kitchen_weight_pending),
    Approved("approved", R.string.kitchen_weight_approved),
    Rejected("rejected", R.string.kitchen_weight_rejected),
    Expired("expired", R.string.kitchen_weight_expired),
}
