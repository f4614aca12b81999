/*
 * Deletes the archive output's file on the IO dispatcher and ignores whether the delete succeeded.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteOutputFile(output: ArchiveOutput): Unit = withContext(Dispatchers.IO) {
    output.file.delete()
}
