/*
 * Gives each role permission a Russian display label and an editability flag, and works out a
 * default grant from a role string. defaultFor sorts the role name into nested tiers and then maps
 * every entry to one of those tiers. Roles it does not recognise fall into no tier, so they get
 * only the grants that need none. isCulinary partly relies on the "canEditCulinary" name prefix,
 * so renaming entries changes which ones count as culinary.
 */
package com.bravilia.aa.nativeapp

/**
 * Role permissions with their display labels; [writable] tells whether the permission
 * can be edited.
 */
enum class RolePermission(val label: String, val writable: Boolean = true) {
    canViewOtherStores("Просмотр других магазинов"),
    canEditOwnStore("Редактирование своего магазина"),
    canExecuteNoSales("Выполнение проверки отсутствия"),
    canExecuteStock("Выполнение актуализации остатков"),
    canCreateReports("Создание отчётов"),
    canEditReports("Редактирование отчётов"),
    canViewReports("Просмотр отчётов"),
    canCreatePurchaseRequests("Создание заявок на закупку"),
    canManageInventory("Управление инвентаризацией"),
    canViewFullAnalytics("Полная аналитика отчётов"),
    canManageUsers("Управление пользователями"),
    canDeleteUsers("Удаление пользователей"),
    /**
     * These two entries pass false for writable, so they are marked as not editable; every other
     * entry keeps the default of true.
     */
    canCreateConference("Создание видеоконференций", false),
    canSelectStoreInSearch("Выбор магазина", false),
    canManageCulinarySettings("Настройки кулинарии"),
    canEditCulinaryShipment("Изменить отгрузку"),
    canEditCulinaryAssortment("Блюда"),
    canEditCulinaryCaptureWindows("Время контроля"),
    canEditCulinaryCheckpointTimes("Редактор часов"),
    canEditCulinaryCalculationPause("Пауза перед расчётом"),
    canEditCulinaryReminders("Напоминания"),
    canEditCulinaryShipmentLock("Фиксация отгрузки"),
    canEditCulinaryShipmentCalculation("Расчёт отгрузки"),
    canEditCulinaryDisplay("Отображение"),
    canViewCulinaryDishes("Просмотр сводки по блюдам"),
    canViewCulinaryTrial("Просмотр пробных весов кулинарии"),
    ;

    /** True for the culinary permissions. */
    val isCulinary: Boolean
        get() = this == canManageCulinarySettings ||
                name.startsWith("canEditCulinary") ||
                this == canViewCulinaryDishes ||
                this == canViewCulinaryTrial

    /** Default grant of this permission for the given role. */
    fun defaultFor(role: String): Boolean {
        // The tiers nest as top-level inside management inside administrative, while finance is
        // separate. For example, "manager" is management and administrative but not top-level, so
        // it gets canEditReports but not canDeleteUsers.
        val isTopLevel = role in setOf("root", "director", "systemAnalyst")
        val isManagement = isTopLevel || role == "manager"
        val isFinance = role in setOf("accountant", "categoryManager")
        val isAdministrative = isManagement || role == "admin"
        // This when has no else branch and is used as a value, so any new enum entry must get a
        // branch here or the code will not compile.
        return when (this) {
            canViewOtherStores, canViewFullAnalytics -> isManagement || isFinance
            // Granted to every role except the two finance roles, including unknown role strings.
            canEditOwnStore, canExecuteNoSales, canExecuteStock -> !isFinance
            canCreateReports, canManageInventory -> isAdministrative || role == "warehouse"
            canEditReports -> isAdministrative
            canViewReports -> true
            canCreatePurchaseRequests, canManageUsers, canCreateConference -> isManagement
            canDeleteUsers -> isTopLevel
            canSelectStoreInSearch -> role == "root"
            canManageCulinarySettings, canViewCulinaryDishes, canViewCulinaryTrial -> role == "root" || role == "systemAnalyst"
            canEditCulinaryAssortment -> role == "root"
            // These culinary edit permissions default to true for every role, unlike
            // canEditCulinaryAssortment, which defaults to true only for root.
            canEditCulinaryShipment,
            canEditCulinaryCaptureWindows,
            canEditCulinaryCheckpointTimes,
            canEditCulinaryCalculationPause,
            canEditCulinaryReminders,
            canEditCulinaryShipmentLock,
            canEditCulinaryShipmentCalculation,
            canEditCulinaryDisplay -> true
        }
    }
}
