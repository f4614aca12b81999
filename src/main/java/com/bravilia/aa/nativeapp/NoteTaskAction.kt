package com.bravilia.aa.nativeapp

/** Note task actions: event name, resulting executor status and the verified action. */
enum class NoteTaskAction(val event: String, val executorStatus: String?, val verifiedAction: String) {
    Decline("notes:decline_task", "pending", "decline"),
    Take("notes:take_to_work", "in_progress", "take"),
    Complete("notes:executor_complete", "completed", "complete"),
    /**
     * Approve has a null executorStatus, unlike the others; readers must handle null.
     */
    Approve("notes:approve", null, "approve"),
}
