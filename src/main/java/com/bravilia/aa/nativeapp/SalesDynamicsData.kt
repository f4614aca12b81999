/*
 * Measures how each store/product position's sales change around its earliest check within the
 * chosen period of recentDays. summary compares summed quantities for up to seven days after each
 * check with the same number of days before it. Checks whose windows lack sales data are counted
 * rather than measured. After-window quantities are also pooled per day across all checks.
 */
package com.bravilia.aa.nativeapp

data class SalesDynamicsData(
  val checks: List<SalesDynamicsCheck>,
  val sales: SalesDynamicsSales,
  val stores: Map<String, String>,
  private val recentDays: List<String>,
  val quotes: Map<SalesDynamicsPosition, SalesDynamicsQuote>,
  val setupError: String? = null,
  val scopeNote: String? = null,
) {
  /**
   * Requires recentDays to be non-empty, since first() throws otherwise.
   */
  val yesterday: String get() = recentDays.first()
  fun summary(period: Int, store: String?): SalesDynamicsSummary {
    // Period 1 gives from = yesterday; period must lie in 1..recentDays.size.
    val from = recentDays[period - 1]
    val to = sales.last?.let { minOf(it, yesterday) }
    val indexes = recentDays.withIndex().associate { it.value to it.index }
    // The stable sort followed by distinctBy keeps only each position's earliest check in range.
    val retained = checks.asSequence()
      .filter { it.day >= from && it.day <= yesterday && (store == null || it.position.store == store) }
      .sortedBy { it.day }
      .distinctBy { it.position }
      .toList()
    val entries = mutableListOf<SalesDynamicsEffect>()
    val shared = LinkedHashMap<String, Double>()
    var futureCount = 0
    var unknownSalesCount = 0
    retained.forEach { rule ->
      val saleFrom = sales.first ?: run {
        unknownSalesCount += 1
        return@forEach
      }
      if (to == null) {
        unknownSalesCount += 1
        return@forEach
      }
      // recentDays is newest first, so a larger index is an earlier day
      val checkIndex = indexes.getValue(rule.day)
      // Counts the days from the check to the last sales day: a check at index 5 and to at index 1
      // give 4.
      val salesEnd = checkIndex - (indexes[to] ?: recentDays.size)
      if (salesEnd < 1) {
        futureCount += 1
        return@forEach
      }
      val end = minOf(salesEnd, WEEK_DAYS)
      // The before-window needs sales coverage: with end 4, the day at index checkIndex + 4 must
      // exist and not precede sales.first.
      if (recentDays.getOrNull(checkIndex + end)?.let { it < saleFrom } != false) {
        unknownSalesCount += 1
        return@forEach
      }
      val sameProduct = sales.byPosition[rule.position].orEmpty()
      var matchingBefore = 0.0
      var matchingAfter = 0.0
      var previousSale = false
      var firstSaleDays: Int? = null
      sameProduct.forEach { (day, quantity) ->
        // negative offsets lie before the check, positive ones after it
        val offset = checkIndex - (indexes.getValue(day))
        if (offset in -WEEK_DAYS..-1 && quantity != 0.0) {
          previousSale = true
        }
        if (offset in -end..-1) {
          matchingBefore += quantity
        }
        // Only after-window days up to the last sales day are counted here and in the pooled
        // totals.
        if (offset in 1..end && day <= to) {
          matchingAfter += quantity
          if (quantity > 0) {
            firstSaleDays = minOf(firstSaleDays ?: offset, offset)
          }
          shared[day] = (shared[day] ?: 0.0) + quantity
        }
      }
      val beforeValidation = checkIndex + WEEK_DAYS
      // dormant: a full week of sales data before the check and no sales in it
      val dormant = recentDays.getOrNull(beforeValidation)?.let { it >= saleFrom } == true && !previousSale
      entries += SalesDynamicsEffect(rule, end, matchingBefore, matchingAfter, dormant, firstSaleDays)
    }
    val sortedEntries = entries.sortedWith(
      compareByDescending<SalesDynamicsEffect> { it.revived }
        .thenByDescending { it.after }
        .thenBy { "${it.check.position.store}::${it.check.position.product}" },
    )
    // Lists the period's days oldest first, cut off at the last sales day.
    val dates = to?.let { latestLimit -> recentDays.asSequence().take(period).toList().asReversed().filter { it <= latestLimit } } ?: emptyList()
    return SalesDynamicsSummary(sortedEntries, shared, retained.size, futureCount, unknownSalesCount, from, to, dates)
  }

  private companion object {
    const val WEEK_DAYS = 7
  }
}
