package com.bravilia.aa.nativeapp

/** Stores a product detail is shown for: the user's assigned store and the store the report is about. */
data class CatalogStoreContext(val assigned: String?, val report: String? = null)
