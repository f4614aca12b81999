/*
 * Closed set of login catalog states, so a `when` over them can be exhaustive.
 */
package com.bravilia.aa.nativeapp

/**
 * Login-time catalog state.
 */
sealed interface LoginCatalogPhase {
    data object Preparing : LoginCatalogPhase
    data object PreparationFailed : LoginCatalogPhase
    /**
     * The step is nullable, so exporting may carry no current step.
     */
    data class Exporting(val step: LoginCatalogStep?) : LoginCatalogPhase
    data class ExportFailed(val reason: Int) : LoginCatalogPhase
}
