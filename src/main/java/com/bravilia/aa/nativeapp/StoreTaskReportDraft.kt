/*
 * Room entity holding one report draft per scope, task and store, with added, removed and photos
 * stored as text that defaults to "[]".
 */
package com.bravilia.aa.nativeapp

import androidx.room.Entity

@Entity(
    tableName = "store_task_report_drafts",
    primaryKeys = ["scope", "taskId", "store"],
)
data class StoreTaskReportDraft(
    val scope: String,
    val taskId: String,
    val store: String,
    val added: String = "[]",
    val removed: String = "[]",
    val photos: String = "[]",
)
