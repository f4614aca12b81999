/*
 * Builds an ML Kit InputImage from a Uri by loading it through the context.
 */
package com.bravilia.aa.nativeapp

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage

internal fun inputImageFromUri(context: Context, uri: Uri): InputImage =
    InputImage.fromFilePath(context, uri)
