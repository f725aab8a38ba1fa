package com.renladex.studio

// Drop the live WS session. Best-effort: callers wrap with runCatching.
internal class ObsDisconnect(
    private val appContainer: AppContainer,
) {
    /**
     * Nothing is caught here; any failure from disconnect reaches the caller.
     */
    suspend fun run() {
        appContainer.obs.disconnect()
    }
}
