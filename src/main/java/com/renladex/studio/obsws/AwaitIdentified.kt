/*
 * Suspends until the identified deferred completes, then yields its JsonObject; if the deferred
 * completed exceptionally, that exception is rethrown here.
 */
package com.renladex.studio.obsws

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

private suspend fun ObsWsClient.awaitIdentified(identified: CompletableDeferred<JsonObject>): JsonObject {
    return identified.await()
}
