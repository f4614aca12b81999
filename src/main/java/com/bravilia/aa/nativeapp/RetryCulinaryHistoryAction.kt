/*
 * Click handler that asks model to retry loading the culinary history.
 */
package com.bravilia.aa.nativeapp

private class RetryCulinaryHistoryAction(
    private val model: SessionViewModel
) : () -> Unit {
  override fun invoke() {
    model.retryCulinaryHistory()
  }
}
