/*
 * Deletes the prepared archive file on the IO dispatcher and returns whether the delete succeeded.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deletePreparedFile(prepared: ArchiveOutput): Boolean = withContext(Dispatchers.IO) { prepared.file.delete() }
