/*
 * Lists the possible outcomes of a catalog synchronization attempt.
 */
package com.bravilia.aa.nativeapp

enum class CatalogSyncResult { Current, Updated, Importing, Unavailable, AccessDenied }
