package com.renladex.studio.obsws

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession

private suspend fun ObsWsClient.receiveUntilClosed(session: DefaultClientWebSocketSession) {
    // A read failure is recorded as the last error before the client is marked disconnected.
    runCatching {
        receiveLoop(session)
    }.onFailure {
        _lastError.value = it.message ?: "WS read failed"
    }
    // Reached both after receiveLoop returns normally and after it throws.
    onDisconnected()
}
