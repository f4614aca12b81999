/*
 * Suspends until the given reply completes and returns its value.
 */
package com.bravilia.aa.nativeapp

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

private suspend fun awaitReply(reply: CompletableDeferred<JSONObject?>): JSONObject? = reply.await()
