/*
 * Turns an Intent into a kitchen weight-change notice and checks it against a profile or a change
 * row. Any missing or invalid extra makes read return null.
 */
package com.bravilia.aa.nativeapp

import android.content.Intent

data class KitchenWeightNotice(
  val organization: String,
  val user: String,
  val day: String,
  val period: KitchenPeriod,
  val product: String,
  val change: String,
) {
  /**
   * True only for the notice's own user in the same organization, under any of three chef role
   * spellings.
   */
  fun matches(profile: Profile) = organization == profile.organization &&
    user == profile.id &&
    setOf("chef", "sousChef", "sous_chef").contains(profile.role)

  /**
   * All four of change id, product, day and period must agree with the row.
   */
  fun matches(row: KitchenWeightChange) = row.id == change && row.product == product &&
    row.day == day && row.period == period

  companion object {
    fun read(intent: Intent): KitchenWeightNotice? {
      if (intent.getStringExtra("type") != "kitchen_weight_change") return null
      return KitchenWeightNotice(
        organization = intent.getStringExtra("org_code")?.takeIf(String::isNotBlank) ?: return null,
        user = intent.getStringExtra("user_id")?.takeIf(String::isNotBlank) ?: return null,
        day = intent.getStringExtra("target_date")
          ?.takeIf { shiftedCulinaryDay(it, 0) == it } ?: return null,
        period = KitchenPeriod.entries.firstOrNull { it.wire == intent.getStringExtra("control_slot") }
          ?: return null,
        product = intent.getStringExtra("product_id")?.takeIf(String::isNotBlank) ?: return null,
        change = intent.getStringExtra("change_id")?.takeIf(kitchenWeightId::matches) ?: return null,
      )
    }
  }
}
