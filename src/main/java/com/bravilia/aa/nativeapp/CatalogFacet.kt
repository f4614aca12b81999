/*
 * Lists the catalog's facet filters, each carrying two string resource ids: one for its label and
 * one for its placeholder prompt.
 */
package com.bravilia.aa.nativeapp

enum class CatalogFacet(val label: Int, val placeholder: Int) {
    Category(R.string.catalog_filter_category, R.string.catalog_filter_choose_categories),
    Subgroup1(R.string.catalog_filter_subgroup1, R.string.catalog_filter_choose_subgroups1),
    Subgroup2(R.string.catalog_filter_subgroup2, R.string.catalog_filter_choose_subgroups2),
    Manager(R.string.catalog_filter_manager, R.string.catalog_filter_choose_managers),
    Status(R.string.catalog_filter_status, R.string.catalog_filter_choose_statuses),
}
