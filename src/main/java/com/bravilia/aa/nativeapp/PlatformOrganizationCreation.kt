/*
 * Holds the create-organization form, and validate() checks the trimmed values in order and
 * returns the first Russian error message, or null when all pass.
 */
package com.bravilia.aa.nativeapp

data class PlatformOrganizationCreation(
    val code: String = "",
    val title: String = "",
    val database: String = "",
    val saving: Boolean = false,
    val error: String? = null,
) {
    /**
     * Code is trimmed and lowercased, so " Ab1 " validates as ab1.
     */
    val normalizedCode: String get() = code.trim().lowercase()
    val normalizedTitle: String get() = title.trim()
    val normalizedDatabase: String get() = database.trim()

    fun validate(): String? = when {
        !Regex("[a-z0-9_-]{2,50}").matches(normalizedCode) ->
            "Введите код из 2–50 латинских букв, цифр, дефисов или подчёркиваний"
        // Length counts code points, so a surrogate pair counts as one character.
        normalizedTitle.isEmpty() || normalizedTitle.codePointCount(0, normalizedTitle.length) > 255 ->
            "Введите название организации до 255 символов"
        // A blank database passes; only non-blank names are checked.
        normalizedDatabase.isNotEmpty() && !Regex("[a-zA-Z0-9_-]{1,64}").matches(normalizedDatabase) ->
            "Имя базы может содержать до 64 латинских букв, цифр, дефисов или подчёркиваний"
        else -> null
    }
}
