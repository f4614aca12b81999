/*
 * Reads the update guide from assets, returning I/O and JSON errors as a failed Result instead of
 * throwing them.
 */
package com.bravilia.aa.nativeapp

import android.content.res.AssetManager
import java.io.IOException
import org.json.JSONException

internal fun loadUpdateGuideResult(assets: AssetManager): Result<UpdateGuide> =
    try {
        Result.success(assets.readUpdateGuide())
    } catch (error: IOException) {
        Result.failure(error)
    } catch (error: JSONException) {
        Result.failure(error)
    }
