/*
 * Shows a progress spinner, centred horizontally and set 24dp below the top, in place of the
 * report list.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The report list while its first download runs. */
@Composable
internal fun NoSalesReportLoadingState() {
    // Fills the width so the spinner centres across the list, not at its left edge.
    Box(Modifier.fillMaxWidth().padding(top = 24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
