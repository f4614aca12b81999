/*
 * Value record for one admin entry, with sender, text, active flag and read count.
 */
package com.bravilia.aa.nativeapp

data class EmergencyAdminEntry(
    val id: Int,
    val sender: String,
    val title: String,
    val message: String,
    val active: Boolean,
    val createdAt: String,
    val readCount: Int
)
