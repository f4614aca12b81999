/*
 * Lists the screens the app can open at launch, each with the key persisted in settings, a display
 * title and an icon glyph character.
 */
package com.bravilia.aa.nativeapp

enum class MobileStartupDestination(
    val storageKey: String,
    val title: String,
    val glyph: Char,
) {
    /**
     * Home is what startupDestination returns when no id is stored or a stored id matches no
     * storageKey, so renaming a storageKey sends existing users to Home.
     */
    Home("home", "Главная", '\uf6ca'),
    Analytics("analytics", "Разделы аналитики", '\uf5c6'),
    NoSales("analytics_no_sales", "Отсутствие продаж", '\uf8b7'),
    ReportHistory("analytics_reports", "Аналитика Отс. Продаж", '\uf8d1'),
    Clustering("clustering", "Кластеризация", '\uf807'),
    Stock("analytics_stock", "Актуализация остатков", '\uf61c'),
    SubgroupSearch("subgroup2_search", "Поиск УГ2", '\uf805'),
    Search("search", "Поиск", '\uf4a5'),
    Instruction("instruction", "Инструкция", '\uf3e8'),
    Tasks("tasks", "Задачи", '\uf8c3'),
    Notes("notes", "Сообщения", '\uf639'),
    NotesAnalytics("notes_analytics", "Аналитика сообщений", '\uf5c8'),
    Messenger("chat", "Мессенджер", '\uf8bd'),
    Archive("archive", "Архив", '\uf4e2'),
    Organizations("organizations", "Организации", '\uf8b5'),
    Users("users", "Пользователи", '\uf741'),
    Admin("admin", "Админ", '\uf729'),
    RolePermissions("role_permissions", "Права ролей", '\uf43d'),
    Emergency("emergency", "Экстренное", '\uf661'),
    Settings("settings", "Настройки", '\uf43d'),
}
