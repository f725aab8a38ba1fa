package com.renladex.studio

import com.renladex.studio.api.RenlaDexApi
import com.renladex.studio.api.Match
import com.renladex.studio.api.renlaDexHttpClient
import com.renladex.studio.app.AppMode
import com.renladex.studio.app.AppModeState
import com.renladex.studio.auth.AuthState
import com.renladex.studio.auth.SubscriptionState
import com.renladex.studio.branding.WatermarkSettings
import com.renladex.studio.db.RenlaDexDb
import com.renladex.studio.db.DriverFactory
import com.renladex.studio.db.renlaDexDatabase
import com.renladex.studio.highlight.HighlightProjectsRepo
import com.renladex.studio.highlight.HighlightsRepo
import com.renladex.studio.match.MatchListState
import com.renladex.studio.mqtt.MatchMqttSession
import com.renladex.studio.mqtt.MqttClient
import com.renladex.studio.obsws.BroadcastQuality
import com.renladex.studio.obsws.ObsAutoSetup
import com.renladex.studio.obsws.ObsOverlayController
import com.renladex.studio.obsws.ObsPlatform
import com.renladex.studio.obsws.ObsProfileConfigurator
import com.renladex.studio.obsws.ObsWsClient
import com.renladex.studio.obsws.OverlayUiState
import com.renladex.studio.obsws.RecordingTimeline
import com.renladex.studio.obsws.ReplayBroadcastController
import com.renladex.studio.obsws.ReplayBufferController
import com.renladex.studio.obsws.StreamTimestampsSyncer
import com.renladex.studio.obsws.WatermarkEnforcer
import com.renladex.studio.overlay.ActivePanelState
import com.renladex.studio.overlay.OverlayCommandPublisher
import com.renladex.studio.overlay.OverlayMatchState
import com.renladex.studio.overlay.OverlayModeState
import com.renladex.studio.overlay.PreviewSession
import com.renladex.studio.overlay.ReplaySettings
import com.renladex.studio.scoring.BallEventHandler
import com.renladex.studio.scoring.BallTimelineState
import com.renladex.studio.scoring.InningNotesRepo
import com.renladex.studio.scoring.toBallEventForPicker
import com.renladex.studio.storage.SecureStorage
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Single hand-rolled DI container. Owns one instance of every cross-cutting
 * service the app needs (API client, DB, OBS client, …). Each
 * screen pulls what it needs from here. No DI framework — keeps the
 * dependency surface explicit.
 */
class AppContainer {

    /**
     * SupervisorJob lets one failing child, such as a single init collector or a selectMatch
     * coroutine, end without cancelling the others. close() cancels this scope last.
     */
    val applicationScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val secureStorage: SecureStorage = SecureStorage()
    val httpClient: HttpClient = renlaDexHttpClient()
    val api: RenlaDexApi = RenlaDexApi(
        storage = secureStorage,
        client = httpClient,
    )
    val db: RenlaDexDb = renlaDexDatabase(DriverFactory())

    val authState: AuthState = AuthState(api)
    /**
     * Subscription state, kept separately from [authState]. Also gates
     * [watermarkSettings].
     */
    val subscription: SubscriptionState = SubscriptionState(api, applicationScope)
    val matchList: MatchListState = MatchListState(api, applicationScope)
    val appMode: AppModeState = AppModeState()

    /** OBS WebSocket client. Status messages are printed to the console. */
    val obs: ObsWsClient = ObsWsClient(
        httpClient = httpClient,
        scope = applicationScope,
        sha256Base64 = Sha256Base64Function,
    )

    /**
     * OBS overlay controller — manages the studio's overlay sources in OBS.
     */
    val overlay: ObsOverlayController = ObsOverlayController(obs)

    /** Overlay visibility state for the current match, backed by [overlay]. */
    val overlayUi: OverlayUiState = OverlayUiState(api, overlay, applicationScope)

    /** Provisions the local OBS installation. */
    val obsAutoSetup: ObsAutoSetup = ObsAutoSetup(secureStorage, ObsPlatform())

    /**
     * OBS Profile Configurator — owns the OBS-side settings we
     * shouldn't hand-tune, such as the match-aware recording filename
     * applied on match change. See [ObsProfileConfigurator] KDoc.
     */
    val profileConfigurator: ObsProfileConfigurator = ObsProfileConfigurator(obs)

    /**
     * User's broadcast quality preference (resolution × fps). Mutate via
     * [setBroadcastQuality]; never write to the StateFlow directly.
     *
     * Reads the persisted value synchronously at construction so the first
     * render of any screen already shows the user's saved choice; falls
     * back to [BroadcastQuality.DEFAULT] on fresh installs.
     */
    internal val _broadcastQuality: MutableStateFlow<BroadcastQuality> = MutableStateFlow(
        BroadcastQuality.fromStored(
            resName = secureStorage.retrieve(BROADCAST_QUALITY_RES_KEY),
            fpsName = secureStorage.retrieve(BROADCAST_QUALITY_FPS_KEY),
        ) ?: BroadcastQuality.DEFAULT,
    )
    /**
     * Exposed as StateFlow so that writes go through setBroadcastQuality, which also persists.
     */
    val broadcastQuality: StateFlow<BroadcastQuality> = _broadcastQuality

    /**
     * Tracks recording ranges per match. Started immediately at
     * construction.
     */
    val recordingTimeline: RecordingTimeline = RecordingTimeline(
        obs = obs,
        db = db,
        scope = applicationScope,
    ).also { it.start() }

    /**
     * Controls the OBS replay buffer. Started immediately at app boot.
     */
    val replayBuffer: ReplayBufferController =
        ReplayBufferController(obs = obs, scope = applicationScope).also { it.start() }

    /**
     * Replay-broadcast controller. Lifecycle is app-wide, not per-screen.
     */
    val replayBroadcast: ReplayBroadcastController =
        ReplayBroadcastController(obs = obs, scope = applicationScope)

    val ballEvents: BallEventHandler = BallEventHandler(db)
    val streamTimestampsSyncer: StreamTimestampsSyncer = StreamTimestampsSyncer(
        api = api,
        ballEvents = ballEvents,
        timeline = recordingTimeline,
        scope = applicationScope,
    )

    val inningNotes: InningNotesRepo = InningNotesRepo(db)

    /** Highlights repository. */
    val highlights: HighlightsRepo = HighlightsRepo(db)
    /** Highlight projects repository. */
    val highlightProjects: HighlightProjectsRepo = HighlightProjectsRepo(db)
    val mqtt: MqttClient = MqttClient()

    /**
     * Feeds match events from MQTT into [ballEvents]. Connected on
     * [selectMatch]. The same shared [MqttClient] also drives the
     * control-panel → overlay direction via [overlayCommands].
     */
    val mqttSession: MatchMqttSession = MatchMqttSession(mqtt, ballEvents)
    val ballTimeline: BallTimelineState = BallTimelineState(db, ballEvents, applicationScope)

    /**
     * Control-panel → overlay publisher over [mqtt].
     * See [OverlayCommandPublisher].
     */
    val overlayCommands: OverlayCommandPublisher =
        OverlayCommandPublisher(mqtt)

    /**
     * Fetches the overlay mode for the selected match; fetched on
     * [selectMatch].
     */
    val overlayMode: OverlayModeState = OverlayModeState(
        api = api,
        httpClient = httpClient,
        publisher = overlayCommands,
        scope = applicationScope,
    )

    /**
     * Overlay state for the current match. Refreshed by [selectMatch],
     * cleared by [clearMatch].
     */
    val overlayMatchState: OverlayMatchState = OverlayMatchState(
        api = api,
        scope = applicationScope,
    )
    val activePanel: ActivePanelState = ActivePanelState()
    val replaySettings: ReplaySettings = ReplaySettings()

    /**
     * Per-user watermark preferences, gated by [subscription].
     */
    val watermarkSettings: WatermarkSettings =
        WatermarkSettings(secureStorage, subscription, applicationScope)

    /**
     * Watermark enforcement in OBS. Started once, here.
     */
    val watermarkEnforcer: WatermarkEnforcer =
        WatermarkEnforcer(obs, watermarkSettings, applicationScope).also { it.start() }

    /** Broadcaster preview session. */
    val preview: PreviewSession = PreviewSession()

    /** Currently-selected match, seeded from [RenlaDexApi.selectedMatch]. */
    internal val _selectedMatch = MutableStateFlow<Match?>(api.selectedMatch)
    /**
     * asStateFlow gives a read-only view; selectMatch and clearMatch are the writers here.
     */
    val selectedMatch: StateFlow<Match?> = _selectedMatch.asStateFlow()

    /** The latest selectMatch or clearMatch work; each waits for the one before it. */
    @Volatile private var matchWork: Job? = null

    init {
        // When the session ends, clear the selected match so the next
        // login lands on the match list.
        applicationScope.launch {
            // This collector lives as long as applicationScope. The null check stops repeated
            // Anonymous emissions from clearing and logging again.
            authState.state.collect { state ->
                if (state is AuthState.State.SignedOut &&
                    api.selectedMatch != null
                ) {
                    api.selectedMatch = null
                    api.selectedMatchCategory = null
                    // The observable match and what runs for it (MQTT, overlay, syncing) go too.
                    clearMatch()
                    println(
                        "Session ended — " +
                        "cleared selected match so next login lands at match list"
                    )
                }
            }
        }

        // Sign-in refreshes the subscription; sign-out resets it and returns home.
        applicationScope.launch { authState.state.collect(AuthStateCollector(this@AppContainer)) }

        // Print OBS status changes; on connect configure OBS, on a drop reconnect.
        applicationScope.launch { obs.status.collect { println("[ObsWsClient] $it") } }
        applicationScope.launch { obs.status.collect(ObsStatusCollector(this@AppContainer, applicationScope)) }

        // Sync stream timestamps for whichever match is selected.
        streamTimestampsSyncer.start { _selectedMatch.value?.id }

        // Mirror OBS connection state into AppModeState, skipping
        // transient states.
        applicationScope.launch {
            obs.status
                .filter {
                    // Only Connected and Disconnected pass, so appMode does not flip during
                    // intermediate statuses.
                    it == ObsWsClient.Status.Connected ||
                        it == ObsWsClient.Status.Disconnected
                }
                .collect { st ->
                    appMode.setObsConnected(st == ObsWsClient.Status.Connected)
                }
        }

        // React to broadcast-quality changes. The drop(1) skips the
        // initial StateFlow seed.
        applicationScope.launch {
            // Without drop(1), the value read from storage at construction would be logged as a
            // change.
            _broadcastQuality.drop(1).collect { q ->
                println("[AppContainer] broadcastQuality changed → $q")
                BroadcastQualityCollector(this@AppContainer, applicationScope).emit(q)
            }
        }

        // Log OBS disconnects.
        applicationScope.launch {
            obs.status.collect { st ->
                if (st == ObsWsClient.Status.Disconnected) {
                    println("[AppContainer] OBS disconnected")
                }
            }
        }

    }

    /**
     * Mutate the broadcast quality preference. Updates the in-memory
     * StateFlow synchronously (so any observer reacts instantly), then
     * persists to [SecureStorage] (so the value survives restart).
     */
    fun setBroadcastQuality(q: BroadcastQuality) {
        println("[AppContainer] setBroadcastQuality $q  (was ${_broadcastQuality.value})")
        // The flow is updated before storing. If a store call throws, the in-memory value has
        // already changed.
        _broadcastQuality.value = q
        // Both fields are stored by name under the keys that _broadcastQuality reads back at
        // construction.
        secureStorage.store(BROADCAST_QUALITY_RES_KEY, q.resolution.name)
        secureStorage.store(BROADCAST_QUALITY_FPS_KEY, q.fps.name)
    }

    fun selectMatch(match: Match) {
        // These two are set synchronously, so observers see the new match before the launched
        // network and OBS work runs.
        _selectedMatch.value = match
        ballTimeline.setMatchId(match.id)
        afterPreviousMatchWork {
            // Everything from here runs in order inside one coroutine. An exception from any step
            // not wrapped in runCatching skips the remaining steps for this match only. The
            // supervisor keeps other coroutines alive.
            api.selectedMatch = match
            // Open the MQTT subscription for the new match.
            mqttSession.connectFor(match.id)
            // Fetch the overlay mode for the new match.
            overlayMode.fetchFor(match.id)
            // Pre-fetch ALL innings' ball events on match-open
            // so the picker populates every inning's chips on
            // inning-switch.
            loadAllInningBalls(match.id)
            // Re-apply the match-aware recording filename; failures
            // are ignored.
            runCatching { profileConfigurator.setRecordingFilenameFor(match.id) }
            // Tag the recording timeline with the current match.
            recordingTimeline.setMatchPrefix(
                profileConfigurator.filenamePrefixFor(match.id)
            )
            // The timeline is tagged with both the filename prefix and the id. The prefix is
            // computed even when setting the OBS filename failed.
            recordingTimeline.setMatchId(match.id)

            // Only add the overlay UI when the overlay is already
            // present for this match.
            if (overlay.isPresent(match.id)) {
                // overlayUi gets the match only when the overlay already reports it present.
                overlayUi.add(match)
            }
            // This runs after every other step. A throw earlier in the block skips it.
            overlayMatchState.refresh(match.id)
        }
    }

    /** Clear the active match — back to "no session started yet" state. */
    fun clearMatch() {
        // Captured before nulling so the launched block can still log which match was cleared.
        val current = _selectedMatch.value
        _selectedMatch.value = null
        // Local state is reset synchronously. The api fields and the MQTT subscription are cleared
        // only once the launched block runs.
        ballTimeline.reset()
        // Wipe per-overlay cache + in-memory OBS state mirror so
        // nothing leaks into the next selectMatch.
        overlayUi.reset()
        overlayMatchState.clear()
        // Drop the match prefix so later recordings aren't tagged
        // with the previous match.
        recordingTimeline.setMatchPrefix(null)
        afterPreviousMatchWork {
            // Until this runs, api.selectedMatch may still hold the previous match.
            api.selectedMatch = null
            api.selectedMatchCategory = null
            // Remove the cleared match's overlay from OBS and drop its MQTT subscription.
            ClearMatchTask(current, this@AppContainer).run()
            overlayMode.clear()
            if (current != null) {
                // Calling clearMatch with no match selected does the resets but logs nothing.
                println("[AppContainer] cleared match ${current.id}")
            }
        }
    }

    /** Launches [block] once the previous select or clear work is done, so the last call's match wins. */
    private fun afterPreviousMatchWork(block: suspend CoroutineScope.() -> Unit) {
        val previous = matchWork
        matchWork = applicationScope.launch { previous?.join(); block() }
    }

    /**
     * Restore the persisted match (if any) so the dashboard opens for
     * returning users on app relaunch.
     *
     * No-op when there's no persisted match.
     */
    fun resumeIfMatchSelected() {
        // When no match is selected, nothing else runs, including appMode.
        val match = _selectedMatch.value ?: return
        appMode.set(AppMode.LiveStream)
        // This runs on the caller's thread. Only the ball prefetch is launched.
        mqttSession.connectFor(match.id)
        ballTimeline.setMatchId(match.id)
        // The prefix is set before the match id, in the same order as selectMatch.
        recordingTimeline.setMatchPrefix(profileConfigurator.filenamePrefixFor(match.id))
        recordingTimeline.setMatchId(match.id)
        applicationScope.launch {
            // The overlay controls read the match's overlay mode and state, as after selectMatch.
            overlayMode.fetchFor(match.id)
            overlayMatchState.refresh(match.id)
            loadAllInningBalls(match.id)
        }
    }

    /**
     * Bulk-prefetch every inning's persisted + on-server ball events
     * for [matchId].
     *
     * Two-source hydration:
     *  1. **DB rows** (`stream_ball_timestamps`) → entries for every
     *     ball captured locally (all innings). No network.
     *  2. **Server balls** via [RenlaDexApi.fetchMatchBalls], parsed
     *     with `parseHistoricalBall` using the matchId/inningId we
     *     already know. Best-effort — on failure the DB rows stay.
     */
    private suspend fun loadAllInningBalls(matchId: Long) {
        // 1. DB rows, read on Dispatchers.Default.
        val dbRows = withContext(Dispatchers.Default) {
            // selectAll is keyed only by matchId, so rows from every inning come back.
            db.streamBallTimestampQueries
                .selectAll(matchId)
                .executeAsList()
                .map { toBallEventForPicker(it) }
        }
        // An empty DB read is not applied, so the "replace" below still decides what an empty DB
        // means.
        if (dbRows.isNotEmpty()) ballEvents.setAllInningBalls(dbRows)

        // 2. Server backfill. The `replace` operation in
        //    setAllInningBalls would wipe DB-derived entries, so
        //    when DB had data we use the merging helper instead;
        //    when DB was empty we use replace.
        val apiInnings = runCatching { api.fetchMatchBalls(matchId) }.getOrNull() ?: return
        // A non-object inning is skipped. So is one with neither "inningId" nor "id". mapNotNull
        // drops balls that are not objects or that parseHistoricalBall rejects.
        val apiBalls = apiInnings.flatMap { el ->
            val obj = el as? JsonObject
                ?: return@flatMap emptyList()
            // "inningId" wins. "id" is used only when "inningId" is absent or not a number.
            val inningId = obj["inningId"]?.jsonPrimitive?.longOrNull
                ?: obj["id"]?.jsonPrimitive?.longOrNull
                ?: return@flatMap emptyList()
            obj["balls"]?.jsonArray?.mapNotNull { b ->
                (b as? JsonObject)?.let {
                    ballEvents.parseHistoricalBall(it, matchId, inningId)
                }
            } ?: emptyList()
        }
        // With an empty DB the server list replaces the balls, even when that list is empty.
        // Otherwise it is merged, so locally captured balls stay.
        if (dbRows.isEmpty()) ballEvents.setAllInningBalls(apiBalls)
        else ballEvents.mergeAllInningBalls(apiBalls)
    }

    /**
     * The order matters. Background stops run first, while the scope is still live. OBS closes
     * before httpClient because obs was built on that client. The scope is cancelled last.
     */
    fun close() {
        // Each step is best-effort; a failure doesn't stop the rest.
        runCatching { watermarkEnforcer.stop() }
        runCatching { recordingTimeline.stop() }
        runCatching { replayBuffer.stop() }
        runCatching { mqtt.disconnect() }
        // Close OBS with a 1.5 s ceiling so shutdown can't hang.
        runCatching {
            // runBlocking blocks the calling thread for up to 1500 ms. On timeout,
            // withTimeoutOrNull returns null and the result is ignored, so shutdown carries on.
            runBlocking {
                withTimeoutOrNull(1500) {
                    ObsDisconnect(this@AppContainer).run()
                }
            }
        }
        runCatching { httpClient.close() }
        runCatching { applicationScope.cancel() }
    }

    companion object {
        /**
         * Renaming either key means previously saved choices are no longer read.
         */
        private const val BROADCAST_QUALITY_RES_KEY: String = "broadcast_quality_res"
        private const val BROADCAST_QUALITY_FPS_KEY: String = "broadcast_quality_fps"
    }
}
