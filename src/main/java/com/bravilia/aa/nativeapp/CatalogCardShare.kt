package com.bravilia.aa.nativeapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.layer.GraphicsLayer

/** Shares the product card's image (its recorded [layer]) with the product's name as text. */
internal suspend fun shareCatalogCard(context: Context, name: String, product: String, layer: GraphicsLayer, density: Float, model: SessionViewModel) {
    val output = catalogCardImage(context.cacheDir, product, layer.toImageBitmap())
    context.openArchiveOutput(output, share = true, text = name)
}

/** The internet lookup of a product: a Yandex search for [text] in the browser. */
internal fun openCatalogWebSearch(context: Context, text: String) {
    val search = Uri.parse("https://yandex.ru/search/").buildUpon().appendQueryParameter("text", text).build()
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, search).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}
