/*
 * Outcomes of switching maintenance mode, each with a user-facing title; only Failed has no
 * message, which stays null.
 */
package com.bravilia.aa.nativeapp

internal enum class MaintenanceResult(val title: String, val message: String? = null) {
    Enabled(
        title = "Техработы включены",
        message = "Все пользователи (кроме Root) видят заглушку.",
    ),
    Disabled(
        title = "Техработы выключены",
        message = "Доступ к приложению восстановлен.",
    ),
    Failed(title = "Не удалось изменить режим"),
}
