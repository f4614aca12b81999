/*
 * Loads a storefront map from a named JSON asset and, if the map names a background asset, decodes
 * that image as well. An IOException, JSONException or IllegalArgumentException anywhere in the
 * chain yields StorefrontMapContent(null) instead of propagating.
 */
package com.bravilia.aa.nativeapp

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import java.io.IOException
import org.json.JSONException

internal suspend fun loadStorefrontMapContent(
    asset: String?,
    assets: AssetManager,
): StorefrontMapContent = try {
    // A null asset name returns content with both map and image null, without touching the assets.
    val map = asset
        ?.let { StorefrontMapDocument.parse(readStorefrontMapJson(assets, it)) }
        ?: return StorefrontMapContent(null, null)
    val assetName = map.background?.assetName ?: return StorefrontMapContent(map, null)
    // decodeStream gives null for undecodable data, so the map is kept with a null image.
    val image = assets.open(assetName).use { stream ->
        BitmapFactory.decodeStream(stream)?.asImageBitmap()
    }

    StorefrontMapContent(map, image)
} catch (e: IOException) {
    StorefrontMapContent(null)
} catch (e: JSONException) {
    StorefrontMapContent(null)
} catch (e: IllegalArgumentException) {
    StorefrontMapContent(null)
}
