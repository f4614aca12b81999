/*
 * Refreshes preorders every 15 seconds until the calling coroutine is cancelled.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.delay

internal suspend fun keepCulinaryPreordersFresh(model:SessionViewModel){
    while(true){
        delay(15_000)
        model.refreshCulinaryPreorders()
    }
}
