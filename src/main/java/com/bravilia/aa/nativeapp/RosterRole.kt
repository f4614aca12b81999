/*
 * Defines the roster roles, each with a display label, an icon character and a list of gradient
 * colors.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

enum class RosterRole(val label: String, val icon: Char, val colors: List<Color>) {
  /**
   * Root carries its own two-color gradient. The other roles reuse storeGradients entries by index
   * or share noStoreGradient.
   */
  Root("Root", '\uF7D1', listOf(Color(0xFFEF4444), Color(0xFFDC2626))),
  Director("Директор", '\uF822', storeGradients[1]),
  SystemAnalyst("Сис. Аналитик", '\uF822', storeGradients[1]),
  Manager("Управляющий", '\uF5A2', storeGradients[0]),
  Admin("Администратор", '\uF8B5', storeGradients[2]),
  Seller("Продавец", '\uF5C2', storeGradients[3]),
  Warehouse("Работник склада", '\uF61C', storeGradients[4]),
  Accountant("Бухгалтер", '\uF639', storeGradients[5]),
  CategoryManager("Кат. менеджер", '\uF48D', noStoreGradient),
  Chef("Шеф-повар", '\uF48D', noStoreGradient),
  SousChef("Су-шеф", '\uF48D', noStoreGradient);
}
