package com.bravilia.aa.nativeapp

import org.json.JSONObject

data class NoteProductComparison(
    val title: String,
    val date: String,
    val saved: JSONObject,
    val current: JSONObject?,
    val visible: Set<String>,
    val restrictedStore: String?,
    val compareStores: Boolean
)
