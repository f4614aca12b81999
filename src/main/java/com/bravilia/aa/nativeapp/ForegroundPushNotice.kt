/*
 * Turns a push payload into a title resource and a details flag for a foreground notice, or
 * returns null. It rejects unknown types, identifiers that fail foregroundNoticeId, and comment
 * pushes without a valid comment_id. A targeted push is shown only when the destination built by
 * pushDestination matches the given organization and user.
 */
package com.bravilia.aa.nativeapp

private val foregroundNoticeId = Regex("")

internal fun foregroundPushPresentation(
  data: Map<String, String>,
  organization: String,
  userId: String,
): ForegroundPushPresentation? {
  val title = when (data["type"]) {
    "note" -> R.string.note_push_new
    "note_comment" -> R.string.note_push_comment
    "task" -> R.string.task_push_new
    "task_status" -> R.string.task_push_status
    else -> return null
  }
  val identifier = when (data["type"]) {
    "task", "task_status" -> data["task_id"]
    else -> data["note_id"]
  } ?: return null
  if (!identifier.matches(foregroundNoticeId)) return null
  if (
    data["type"] == "note_comment" &&
    data["comment_id"]?.matches(foregroundNoticeId) != true
  ) return null
  val targetOrganization = data["org_code"]
  val targetUser = data["user_id"]
  // Pushes without a target are still shown, but with details hidden.
  if (targetOrganization == null && targetUser == null) {
    return ForegroundPushPresentation(title, showDetails = false)
  }
  val destination = pushDestination(data["type"]!!, targetOrganization, targetUser)
    ?: return null
  val presentation = ForegroundPushPresentation(title, showDetails = true)
  return presentation.takeIf {
    destination.matches(organization, userId)
  }
}
