/*
 * Finds which bundled JSON asset holds a store's map, reads its "elements" array into an
 * id-to-name map, and gives that map to Compose as state loaded off the main thread.
 * storefrontMapNames resolves the asset with storefrontMapAsset, then reads it through
 * readStorefrontMapNames on the IO dispatcher, and any read or parse failure yields an empty map.
 */
package com.bravilia.aa.nativeapp

import android.content.res.AssetManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Keys are compared with a trimmed, lowercased code or title, so they must stay lowercase.
 */
private val storefrontMapAssets = mapOf(
    "штб" to "shtb.json",
    "грб" to "grb.json",
    "дуг" to "dug.json",
    "цвт" to "cvt.json",
    "стм" to "stm.json",
    "оаз" to "oaz.json",
)

// Tries the store's code, then its title: an exact key match first, then any key contained in it.
internal fun storefrontMapAsset(store: StorefrontStore) =
    sequenceOf(store.code, store.title)
        .map { it.trim().lowercase() }
        .firstNotNullOfOrNull { key ->
            storefrontMapAssets[key] ?: storefrontMapAssets.entries.firstOrNull {
                // A title such as "грб север" contains "грб" and resolves to grb.json, and if
                // several keys occur the first in map order wins.
                key.contains(it.key)
            }?.value
        }

@Throws(IOException::class, JSONException::class)
internal fun readStorefrontMapJson(assets: AssetManager, asset: String): JSONObject =
    assets.open(asset).bufferedReader().use { JSONObject(it.readText()) }

internal fun readStorefrontMapNames(assets: AssetManager, asset: String): Map<String, String> =
    try {
        val elements = readStorefrontMapJson(assets, asset).getJSONArray("elements")
        buildMap {
            for (index in 0 until elements.length()) {
                val item = elements.getJSONObject(index)
                val id = item.opt("num") as? String ?: ""
                val name = item.opt("name") as? String ?: ""
                // Entries lacking a string "num" or "name", or with a blank id, are skipped; ids
                // are trimmed, and a repeated id keeps the last name.
                if (id.trim().isNotEmpty() && name.isNotEmpty()) put(id.trim(), name)
            }
        }
    } catch (_: IOException) {
        emptyMap()
    } catch (_: JSONException) {
        emptyMap()
    }

@Composable
internal fun storefrontMapNames(store: StorefrontStore?): State<Map<String, String>> {
    val assets = LocalContext.current.assets
    val asset = store?.let(::storefrontMapAsset)
    // Keyed on the asset, so switching to another store that resolves to the same file does not
    // reload.
    return produceState(emptyMap(), asset) {
        // Clears the previous store's names so they are not shown while the new file loads.
        value = emptyMap()
        if (asset != null) {
            value = withContext(Dispatchers.IO) { readStorefrontMapNames(assets, asset) }
        }
    }
}
