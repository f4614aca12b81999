/*
 * Deletes the staging file, returning false when nothing was deleted.
 */
package com.bravilia.aa.nativeapp

import java.io.File

internal fun deleteStaging(staging: File): Boolean = staging.delete()
