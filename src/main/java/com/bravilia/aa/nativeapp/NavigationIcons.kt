/*
 * Maps the header and navigation icon names used across the app onto Material icons. Each entry is
 * a getter, so the icon is read from the icon library on every access rather than stored in a
 * field.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons of the navigation bars and headers. */
internal object NavigationIcons {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val ArrowLeft: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Filter: ImageVector get() = Icons.Filled.FilterList
    val Reports: ImageVector get() = Icons.Filled.Assessment
    val Refresh: ImageVector get() = Icons.Filled.Refresh
    val Organization: ImageVector get() = Icons.Filled.Business
    val Error: ImageVector get() = Icons.Filled.Error
}
