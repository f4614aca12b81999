package com.bravilia.aa.nativeapp

import java.io.IOException

/**
 * Returns Nothing, so it works in expression position like `?: badBoard()`. It always throws
 * IOException.
 */
internal fun badBoard(): Nothing = throw IOException("Culinary dishes do not match the requested day")
