package com.renladex.studio.scoring

import com.renladex.studio.db.RenlaDexDb
import com.renladex.studio.util.maybeDecompress
import kotlin.math.floor
import kotlin.math.round
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Consumes raw broker payloads and extracts ball events for the active match.
 *
 * Recognized topic shapes:
 *   * `…/ball` (not under `/overlay/`) → the root is the ball
 *   * `/overlay/snapshot` → `inning.lastBall`
 *   * `/overlay/inning`   → `lastBall`
 *
 * The handler:
 *   * Parses the JSON envelope after [maybeDecompress].
 *   * Updates [activeOver] and [allInningBalls] from the payload.
 *   * Extracts the last ball, persists it and emits a [BallEvent] via the [events] Flow.
 */
class BallEventHandler(private val db: RenlaDexDb) {

  /**
   * replay = 0 means emissions with no collector are lost. tryEmit never suspends; once 64 events
   * sit unconsumed it returns false and the event is dropped.
   */
  private val _events = MutableSharedFlow<BallEvent>(replay = 0, extraBufferCapacity = 64)
  val events: SharedFlow<BallEvent> = _events.asSharedFlow()

  /** Latest activeOver balls. */
  private val _activeOver = MutableStateFlow<List<BallEvent>>(emptyList())
  val activeOver: StateFlow<List<BallEvent>> = _activeOver.asStateFlow()

  /**
   * All known balls of the inning history, from [setAllInningBalls],
   * [mergeAllInningBalls] and the live stream.
   */
  private val _allInningBalls = MutableStateFlow<List<BallEvent>>(emptyList())
  val allInningBalls: StateFlow<List<BallEvent>> = _allInningBalls.asStateFlow()

  /** Replace the inning ball history with [balls], sorted by ball number. */
  fun setAllInningBalls(balls: List<BallEvent>) {
    _allInningBalls.value = balls.sortedBy { it.ballNumber.toMonotonic() }
  }

  /**
   * DEV ONLY — clears the in-memory ball lists and deletes the match's persisted
   * stream ball rows; database errors are ignored.
   */
  fun devClearMatch(matchId: Long) {
    _allInningBalls.value = emptyList()
    _activeOver.value = emptyList()
    // Database errors are swallowed here.
    runCatching { db.streamBallTimestampQueries.deleteForMatch(matchId) }
  }

  /**
   * Merge history into the ball list **additively**: only balls whose
   * localId we don't already have are appended. Never wipe-and-replace.
   */
  fun mergeAllInningBalls(incoming: List<BallEvent>) {
    if (incoming.isEmpty()) return
    val cur = _allInningBalls.value
    val byId = LinkedHashMap<String, BallEvent>(cur.size + incoming.size)
    // Current balls with a blank localId are not carried over, so a merge that adds anything also
    // drops them from the list.
    for (ball in cur) if (ball.localId.isNotBlank()) byId[ball.localId] = ball
    var changed = false
    for (b in incoming) {
      if (b.localId.isNotBlank() && !byId.containsKey(b.localId)) {
        byId[b.localId] = b
        changed = true
      }
    }
    // Publishes only when a new localId was added; otherwise the list object is left untouched.
    if (changed) _allInningBalls.value = byId.values.sortedBy { it.ballNumber.toMonotonic() }
  }

  /** Sort key of an "over.ball" ball number, so 2.10 comes after 2.9 and 10.1 after 9.6. */
  private fun String.toMonotonic(): Long =
    (substringBefore('.').toLongOrNull() ?: 0L) * 1000 + (substringAfter('.', "").toLongOrNull() ?: 0L)

  private val laxJson = Json {
    // Tolerate unknown keys and non-strict JSON.
    ignoreUnknownKeys = true
    // Lenient parsing also accepts unquoted strings and keys.
    isLenient = true
  }

  /**
   * Process one incoming broker message and emit the ball it carries, if any.
   *
   * @param topic broker topic (used to detect payload shape).
   * @param rawPayload raw bytes as received from broker.
   * @param matchId match id used to tag persisted rows.
   */
  fun handle(topic: String, rawPayload: ByteArray, matchId: Long) {
    val str = maybeDecompress(String(rawPayload, Charsets.UTF_8))
    // Malformed JSON or a non-object root drops the whole message.
    val root = runCatching {
      laxJson.parseToJsonElement(str).jsonObject
    }.getOrNull() ?: return

    // 1) Active over capture — updated regardless of whether the payload
    //    carries a last ball.
    applyActiveOver(topic, root, matchId)

    // 2) Last-ball extraction; blank ball numbers are dropped.
    val (rawBall, inningId) = pickBall(topic, root) ?: return
    if (rawBall.isEmpty()) return

    val event = toBallEvent(rawBall, matchId, inningId)
    if (event.ballNumber.isBlank()) return

    // Persist before emitting so collectors reacting to the event can read the row. If upsert
    // throws, the event is neither emitted nor merged.
    upsert(event)
    // The tryEmit result is ignored, so a full buffer drops the event even though the row was
    // already upserted.
    _events.tryEmit(event)
    mergeIntoAllInningBalls(event)
  }

  /** Insert/replace a single ball into [allInningBalls] by localId. */
  private fun mergeIntoAllInningBalls(event: BallEvent) {
    if (event.localId.isBlank()) return
    val cur = _allInningBalls.value
    // Replacement keeps the position. An appended ball goes at the end unsorted until the next set
    // or merge.
    val idx = cur.indexOfFirst { it.localId == event.localId }
    _allInningBalls.value = if (idx >= 0) cur.toMutableList().also { it[idx] = event }
    else cur + event
  }

  /**
   * On `/overlay/snapshot` the inning JSON block carries `activeOver`; on
   * `/overlay/inning` it sits at the root. Map camelCase or snake_case fields,
   * project into [_activeOver] and merge each ball into [allInningBalls].
   */
  private fun applyActiveOver(topic: String, root: JsonObject, matchId: Long) {
    val (inning, inningId) = when {
      "/overlay/snapshot" in topic -> {
        val inn = root["inning"] as? JsonObject ?: return
        // A missing or non-numeric inning id becomes 0.
        inn to longOr(inn, "id")
      }
      "/overlay/inning" in topic -> root to longOr(root, "id")
      else -> return
    }
    // A payload without either array (absent or JSON null) clears activeOver to an empty list.
    val arr = inning["activeOver"] as? JsonArray
      ?: inning["active_over"] as? JsonArray
      ?: JsonArray(emptyList())
    // Non-object entries and balls with no usable ball number are skipped.
    val incoming = arr.mapNotNull { (it as? JsonObject)?.let { b -> parseActiveOverBall(b, matchId, inningId) } }

    // Keep each ball's previously seen utcMs/actualStartMs, matched by localId,
    // or by inning and ball number when there is no localId.
    val prev = _activeOver.value
    // parseActiveOverBall stamps "now" when createdAt is missing. Reusing the first-seen times
    // keeps repeated snapshots from moving a ball's timestamps.
    val merged = incoming.map { b ->
      val old = if (b.localId.isNotBlank())
        prev.firstOrNull { it.localId == b.localId }
      else
        prev.firstOrNull { it.localId.isBlank() && it.inningId == b.inningId && it.ballNumber == b.ballNumber }
      // Only actualStartMs and utcMs carry over; streamUptimeMs keeps the fresh value.
      if (old != null) b.copy(actualStartMs = old.actualStartMs, utcMs = old.utcMs)
      else b
    }
    _activeOver.value = merged
    merged.forEach { mergeIntoAllInningBalls(it) }
  }

  /**
   * Parse one raw ball JSON object into a [BallEvent]. Tolerates BOTH key
   * dialects: [parseActiveOverBall] reads camelCase fields
   * (`inningOver`, `createdAt`, `batter{name}`, `wicket`…) as well as snake_case /
   * display fields (`displayOver`, `batsman_name`, `created_at`…).
   */
  fun parseHistoricalBall(b: JsonObject, matchId: Long, inningId: Long): BallEvent? =
    parseActiveOverBall(b, matchId, inningId)

  /** Map one JSON object from the `activeOver` array into a [BallEvent]. */
  private fun parseActiveOverBall(b: JsonObject, matchId: Long, inningId: Long): BallEvent? {
    val inningOver = b["inningOver"]?.jsonPrimitive?.doubleOrNull
      ?: b["inning_over"]?.jsonPrimitive?.doubleOrNull
    val ballNumber = if (inningOver != null) {
      // inningOver is encoded as <over>.<ball>; the fractional part 0.N is the
      // ball in the over. Convert to "<over>.<ball>".
      val overNum = floor(inningOver).toInt()
      // round, not truncation: 3.4 - 3 leaves 0.3999…, and times 10 is 3.999…, which round makes 4
      // where toInt would give 3. Only balls 0–9 fit in one decimal digit.
      val ballInOver = round((inningOver - overNum) * 10).toInt()
      "$overNum.$ballInOver"
    } else {
      strOr(b, "displayOver").ifBlank { strOr(b, "ballNumber") }
    }
    if (ballNumber.isBlank()) return null
    // Timestamp from createdAt or created_at; unknown or malformed → now.
    val createdAtIso = strOr(b, "createdAt").ifBlank { strOr(b, "created_at") }
    val actualStartMs = parseIsoToUtcMs(createdAtIso) ?: Clock.System.now().toEpochMilliseconds()
    // A batter object wins even when its name is empty, because strOr returns "" rather than null.
    // A JSON null or plain string there falls back to the name fields.
    val batsman = (b["batter"] as? JsonObject)?.let { strOr(it, "name") }
      ?: strOr(b, "batsmanName").ifBlank { strOr(b, "batsman_name") }
    val bowler = (b["bowler"] as? JsonObject)?.let { strOr(it, "name") }
      ?: strOr(b, "bowlerName").ifBlank { strOr(b, "bowler_name") }
    // Prefer `outType`; fall back to `extraType`.
    val eventType = strOr(b, "outType").ifBlank { strOr(b, "out_type") }
      .ifBlank { strOr(b, "extraType").ifBlank { strOr(b, "extra_type") } }
    return BallEvent(
      matchId = matchId,
      inningId = inningId,
      ballNumber = ballNumber,
      ballId = b["id"]?.jsonPrimitive?.longOrNull,
      sessionId = null,
      streamUptimeMs = actualStartMs,
      utcMs = actualStartMs,
      actualStartMs = actualStartMs,
      runs = intOr(b, "runs", 0),
      extraRuns = intOr(b, "extraRuns", 0).takeIf { it != 0 } ?: intOr(b, "extra_runs", 0),
      wicket = boolOr(b, "wicket", false),
      boundary = boolOr(b, "boundary", false),
      batsmanName = batsman,
      bowlerName = bowler,
      eventType = eventType,
      localId = strOr(b, "localId").ifBlank { strOr(b, "local_id") },
      synced = true,
    )
  }

  /** Parse an ISO-8601 timestamp to epoch ms (UTC); null on miss / malformed.
   *  Falls back to lenient wrangling for the `yyyy-MM-dd HH:MM:SS[.fff]`
   *  shape (space instead of T). */
  private fun parseIsoToUtcMs(iso: String): Long? {
    if (iso.isBlank()) return null
    return runCatching { Instant.parse(iso).toEpochMilliseconds() }.getOrNull()
      ?: run {
        // Handles "yyyy-MM-dd HH:mm:ss" (19 chars, space at index 10). Appending Z reads it as
        // UTC; a string ending in a numeric offset gets Z added too and fails to parse.
        val normalized = if (iso.length >= 19 && iso[10] == ' ') {
          iso.replaceFirst(' ', 'T') + if (iso.endsWith("Z")) "" else "Z"
        } else iso
        runCatching { Instant.parse(normalized).toEpochMilliseconds() }.getOrNull()
      }
  }

  /** Pick the most-recent ball from a payload root, or null. */
  private fun pickBall(topic: String, root: JsonObject): Pair<JsonObject, Long>? {
    // Single-ball topic: the root itself is the ball. "/overlay/" topics must
    // reach their dedicated branches below.
    if (topic.endsWith("/ball") && "/overlay/" !in topic) {
      // On a ball topic the inning id comes from the ball's own inningId field, defaulting to 0.
      return root to longOr(root, "inningId")
    }
    if ("/overlay/snapshot" in topic) {
      // A JSON null inning or lastBall, as before the first ball, carries no ball.
      val inning = root["inning"] as? JsonObject ?: return null
      val last = inning["lastBall"] as? JsonObject ?: return null
      return last to longOr(inning, "id")
    }
    if ("/overlay/inning" in topic) {
      val last = root["lastBall"] as? JsonObject ?: return null
      return last to longOr(root, "id")
    }
    return null
  }

  private fun toBallEvent(b: JsonObject, matchId: Long, inningId: Long): BallEvent {
    // createdAt/created_at parsed as UTC; falls back to "now" when absent or malformed.
    val createdAt = strOr(b, "createdAt").ifBlank { strOr(b, "created_at") }
    val utcMs = parseIsoToUtcMs(createdAt) ?: Clock.System.now().toEpochMilliseconds()

    return BallEvent(
      matchId = matchId,
      inningId = inningId,
      ballNumber = strOr(b, "over").ifBlank {
        val overNumber = strOr(b, "overNumber")
        val pos = intOr(b, "ball", 0)
        if (overNumber.isBlank() || pos <= 0) "" else "$overNumber.$pos"
      },
      ballId = b["ballId"]?.jsonPrimitive?.longOrNull,
      sessionId = null,
      streamUptimeMs = utcMs,
      utcMs = utcMs,
      actualStartMs = utcMs,
      // stream field names (runs/wicket)
      runs = intOr(b, "runs", 0),
      extraRuns = intOr(b, "extraRuns", 0),
      wicket = boolOr(b, "wicket", false),
      boundary = boolOr(b, "boundary", false),
      batsmanName = (b["batter"] as? JsonObject)?.let { strOr(it, "name") } ?: strOr(b, "batter"),
      bowlerName = (b["bowler"] as? JsonObject)?.let { strOr(it, "name") } ?: strOr(b, "bowler"),
      eventType = strOr(b, "type").ifBlank { strOr(b, "milestone") },
      localId = strOr(b, "localId").ifBlank { strOr(b, "local_id") },
      synced = false,
    )
  }

  private fun upsert(e: BallEvent) {
    db.streamBallTimestampQueries.upsert(
      match_id = e.matchId,
      inning_id = e.inningId,
      ball_number = e.ballNumber,
      ball_id = e.ballId,
      session_id = e.sessionId,
      stream_uptime_ms = e.streamUptimeMs,
      utc_ms = e.utcMs,
      runs = e.runs.toLong(),
      extra_runs = e.extraRuns.toLong(),
      wicket = if (e.wicket) 1L else 0L,
      boundary = if (e.boundary) 1L else 0L,
      batsman_name = e.batsmanName,
      bowler_name = e.bowlerName,
      event_type = e.eventType,
      synced = if (e.synced) 1L else 0L,
      local_id = e.localId,
      actual_start_ms = e.actualStartMs,
    )
  }

  // ── Tiny lax-JSON helpers ──────────────────────────────────────────────

  private fun strOr(o: JsonObject, key: String, fallback: String = ""): String {
    val v = o[key] ?: return fallback
    // A JSON null yields the fallback. An object or array value makes jsonPrimitive throw.
    return v.jsonPrimitive.contentOrNull ?: fallback
  }

  private fun intOr(o: JsonObject, key: String, fallback: Int): Int {
    val p = o[key]?.jsonPrimitive ?: return fallback
    // Numeric strings such as "4" are accepted as well as bare numbers.
    return p.intOrNull ?: p.contentOrNull?.toIntOrNull() ?: fallback
  }

  private fun longOr(o: JsonObject, key: String, fallback: Long = 0L): Long {
    val p = o[key]?.jsonPrimitive ?: return fallback
    return p.longOrNull ?: p.contentOrNull?.toLongOrNull() ?: fallback
  }

  private fun boolOr(o: JsonObject, key: String, fallback: Boolean): Boolean {
    val p = o[key]?.jsonPrimitive ?: return fallback
    p.booleanOrNull?.let { return it }
    // Accepts "1"/"0" and any casing of true/false; anything else yields the fallback.
    return when (p.contentOrNull?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> fallback
    }
  }
}
