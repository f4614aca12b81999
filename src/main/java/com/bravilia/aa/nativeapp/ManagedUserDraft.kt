/*
 * Holds the editable fields of a managed user account, validates them before saving and builds the
 * login with an organization prefix.
 */
package com.bravilia.aa.nativeapp

data class ManagedUserDraft(
    val username: String = "",
    val fullName: String = "",
    val email: String = "",
    val password: String = "",
    val role: String = "seller",
    val storeCode: String? = null,
    val active: Boolean = true,
    val fields: Map<String, Boolean> = managedUserFieldDefaults
) {
    fun validationError(creating: Boolean): String? {
        if (username.isBlank()) return "Логин не может быть пустым"
        if (fullName.isBlank()) return "Полное имя не может быть пустым"
        // Only creation requires a password, but any non-empty password, including one typed while
        // editing, must have at least 6 characters.
        if (creating && password.isEmpty()) return "Пароль не может быть пустым"
        if (password.isNotEmpty() && password.length < 6) return "Пароль должен содержать минимум 6 символов"
        return null
    }

    fun fullUsername(organization: String): String {
        val clean = username.trim()
        val prefix = managedUserPrefix(organization)
        // The prefix check ignores case, so a name already carrying the prefix is kept as it is
        // and the prefix is never doubled.
        return if (clean.startsWith(prefix, ignoreCase = true)) clean else "$prefix$clean"
    }
}
