/*
 * Two refresh phases, Download and Save, visible only inside this module.
 */
package com.bravilia.aa.nativeapp

internal enum class NoSalesRefreshPhase {
    Download,
    Save,
}
