/*
 * Waits for the response deferred without blocking the thread, then returns its JsonObject or
 * throws the failure it completed with.
 */
package com.renladex.studio.obsws

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

private suspend fun ObsWsClient.awaitResponse(deferred: CompletableDeferred<JsonObject>): JsonObject {
    return deferred.await()
}
