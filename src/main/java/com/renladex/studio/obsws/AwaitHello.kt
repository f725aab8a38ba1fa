/*
 * Suspends the caller until the hello deferred completes, then returns its JsonObject or rethrows
 * the exception it completed with.
 */
package com.renladex.studio.obsws

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

private suspend fun ObsWsClient.awaitHello(hello: CompletableDeferred<JsonObject>): JsonObject {
    return hello.await()
}
