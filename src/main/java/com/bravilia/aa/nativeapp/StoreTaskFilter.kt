/*
 * Task-list filters, each with a title string resource; includes tests one task against a filter,
 * comparing now against deadlineMillis.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

internal enum class StoreTaskFilter(@param:StringRes val title: Int) {
    All(R.string.task_filter_all),
    Fresh(R.string.task_filter_fresh),
    Active(R.string.task_status_active),
    Overdue(R.string.task_filter_overdue),
    Done(R.string.task_filter_done);

    fun includes(task: AssignedStoreTask, now: Long): Boolean = when (this) {
        All -> true
        Fresh -> task.status == StoreTaskStatus.Fresh && task.articles.isNotEmpty() && task.completed.isEmpty()
        Active -> task.active && (task.status == StoreTaskStatus.Active || task.partial)
        // A task without a deadline is never overdue, and a deadline equal to now is not overdue
        // yet.
        Overdue -> task.active && task.deadlineMillis?.let { it < now } == true
        Done -> task.status == StoreTaskStatus.Completed || task.fullyMarked
    }
}
