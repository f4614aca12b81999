/*
 * Pairs a report with the id of the user, which may be null.
 */
package com.bravilia.aa.nativeapp

private data class StorefrontServerVersion(val report: StorefrontReport, val userId: String?)
