/*
 * Formats completed against total as "N из M", or a dash when either count is null, and reports
 * whether the work is done.
 */
package com.bravilia.aa.nativeapp

data class DashboardProgress(val completed: Int? = null, val total: Int? = null) {
    val label: String
        get() = if (completed != null && total != null) "$completed из $total" else "—"

    /**
     * Needs a positive total, so 0 of 0 is not complete, while 5 of 3 is.
     */
    val complete: Boolean
        get() = total != null && completed != null && total > 0 && completed >= total
}
