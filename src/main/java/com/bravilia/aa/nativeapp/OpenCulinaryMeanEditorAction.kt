/*
 * Click handler that asks model to open the culinary mean editor.
 */
package com.bravilia.aa.nativeapp

internal class OpenCulinaryMeanEditorAction(
    private val model: SessionViewModel
) : () -> Unit {
  override fun invoke() {
    model.openCulinaryMeanEditor()
  }
}
