/*
 * Decodes a draft photo's file at the requested preview width into a Compose ImageBitmap, giving
 * null when an IOException occurs.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException

/**
 * 读草稿照片文件，解成可显示的位图；读取时出 IOException 就返回 null。
 */
internal suspend fun loadNoteDraftPhotoBitmap(photo: ArchiveOutput, cacheWidth: Int): ImageBitmap? {
    return try {
        decodePhotoBitmap(photo.file, previewWidth = cacheWidth).asImageBitmap()
    } catch (_: IOException) {
        null
    }
}
