/*
 * Runs RenlaDexApi and the state holders built on it through a real AppContainer that points at a
 * local API server. Where the outgoing request itself must be checked, bare RenlaDexApi instances
 * run over Ktor's MockEngine instead. Each test starts its own server and builds the container
 * lazily on first use of c, after setting a temp home and the URLs; stop closes both. Every test
 * body runs in runBlocking under a 20-second timeout, and StateFlow.first suspends until
 * background loads reach the expected state.
 */
package com.renladex.studio.api

import com.renladex.studio.AppContainer
import com.renladex.studio.auth.AuthState
import com.renladex.studio.auth.SubscriptionState
import com.renladex.studio.freePort
import com.renladex.studio.overlay.OverlayCommandPublisher.Mode
import com.renladex.studio.storage.SecureStorage
import com.renladex.stubs.api.RenlaDexApiStandIn
import com.renladex.studio.useTempHome
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Jobs 2, 3, 4, 10 (the post), 15, 19 and 20 against the RenlaDex API stand-in. */
class RenlaDexApiJobsTest {
    /**
     * A fresh server for each test, since JUnit makes a new instance of the class per test by
     * default.
     */
    private val standIn = RenlaDexApiStandIn().also { it.start() }
    private var container: AppContainer? = null
    /**
     * Built lazily so the properties are set just before construction, when the container reads
     * them; nothing listens on the free MQTT port, so the container starts without a broker.
     */
    private val c: AppContainer get() = container ?: run {
        useTempHome()
        System.setProperty("renladex.api.url", standIn.baseUrl)
        System.setProperty("renladex.mqtt.url", "tcp://127.0.0.1:${freePort()}")
        AppContainer().also { container = it }
    }

    @AfterEach fun stop() {
        container?.close()
        standIn.stop()
    }

    /**
     * withTimeout turns a state that never arrives into a failure after 20 seconds instead of a
     * hang.
     */
    private fun job(block: suspend () -> Unit) = runBlocking { withTimeout(20_000) { block() } }
    private suspend fun signIn() = c.authState.signIn(1, "246810")

    @Test fun `job 2 - a wrong code is refused, the right one signs in, sign-out forgets the token`() = job {
        c.authState.signIn(1, "000000")
        // A wrong code leaves the error message the server sent.
        assertEquals(AuthState.State.Error("Invalid user id or access code."), c.authState.state.value)
        signIn()
        assertEquals(AuthState.State.SignedIn("Test Scorer", "scorer@example.com"), c.authState.state.value)
        c.authState.signOut()
        assertEquals(AuthState.State.SignedOut to null, c.authState.state.value to c.api.getCurrentToken())
        // After sign-out no bearer header is sent, so the subscription call is refused and request
        // returns null.
        assertNull(c.api.request("GET", "/user/subscription", null))
    }

    @Test fun `job 3 - unpaid until a plan is set, only a television plan counts as television`() = job {
        c.subscription.refresh()
        // Signed out, the refresh ends in Error.
        c.subscription.state.first { it is SubscriptionState.State.Error }
        signIn()
        // Signed in with no plan set, the state is Inactive.
        c.subscription.state.first { it == SubscriptionState.State.Inactive }
        assertFalse(c.subscription.isTelevisionPlan())
        standIn.setPlan(1, "Television", "2027-01-31")
        c.subscription.refresh()
        c.subscription.state.first { it == SubscriptionState.State.Active("Television", "2027-01-31") }
        assertTrue(c.subscription.isTelevisionPlan())
        // An active plan other than Television does not count as a television plan.
        standIn.setPlan(1, "Studio", null)
        c.subscription.refresh()
        c.subscription.state.first { it == SubscriptionState.State.Active("Studio", null) }
        assertFalse(c.subscription.isTelevisionPlan())
    }

    @Test fun `job 4 - the match list loads two pages and stops at the last, and fails softly signed out`() = job {
        val list = c.matchList
        list.refresh()
        // Signed out, fetchMatches returns null, so the list stays empty and the state gets the
        // error text.
        assertEquals("Couldn't load matches.", list.state.first { !it.loading }.error)
        signIn()
        list.refresh()
        val first = list.state.first { !it.loading }
        // The first page holds three matches and says more follow; the second adds 104 and reports
        // the end.
        assertEquals(listOf(101L, 102L, 103L) to true, first.matches.map { it.id } to first.hasNextPage)
        list.loadNextPage()
        val second = list.state.first { !it.loading && it.matches.size > 3 }
        assertEquals(listOf(101L, 102L, 103L, 104L) to false, second.matches.map { it.id } to second.hasNextPage)
        list.loadNextPage()
        // With hasNextPage false, loadNextPage does nothing, so the state still equals second.
        assertEquals(second, list.state.value)
    }

    @Test fun `job 15 - the overlay mode is fetched and set on the server, the overlay match state fills and clears`() = job {
        signIn()
        c.overlayMode.fetchFor(101)
        assertEquals(Mode.Auto, c.overlayMode.mode.first { it != null })
        c.overlayMode.setMode(101, Mode.Manual)
        // The POST runs in the background: read the server's mode until it has landed.
        while (true) {
            // Clearing the mode makes first wait for this fetch's answer instead of returning the
            // old value.
            c.overlayMode.clear()
            c.overlayMode.fetchFor(101)
            if (c.overlayMode.mode.first { it != null } == Mode.Manual) break
            delay(50)
        }
        c.overlayMatchState.refresh(101)
        val state = c.overlayMatchState.state.first { it != null }!!
        assertEquals("manual", state["mode"]!!.jsonPrimitive.content)
        val firstInning = state["innings"]!!.jsonArray[0].jsonObject
        // Interpolating JsonElements prints their JSON, so "6/1" also shows that score and wickets
        // are numbers, not strings.
        assertEquals("6/1", "${firstInning["score"]}/${firstInning["wickets"]}")
        c.overlayMatchState.clear()
        assertNull(c.overlayMatchState.state.value)
    }

    @Test fun `job 10 - stream timestamps are posted for the user's own match only`() = job {
        signIn()
        // Ball 50002 in innings 1001, ball number 0.2, 4500 ms into the video, a boundary for four
        // runs.
        val ts = RenlaDexApi.StreamTimestamp(50002, 1001, "0.2", 4500, 1_777_716_040_000, null, 4, false, true, "B. Silva", "J. Okafor")
        assertTrue(c.api.syncStreamTimestamps(101, null, listOf(ts)))
        // The server refuses match 201, so syncStreamTimestamps returns false and nothing is
        // recorded for it.
        assertFalse(c.api.syncStreamTimestamps(201, null, listOf(ts)))
        val posted = standIn.postedTimestamps(101).single()
        // Each field is read back as its JSON content text, so 4500 and true are compared as
        // strings.
        assertEquals(listOf("0.2", "4500", "true"), listOf("ballNumber", "videoTimeMs", "isBoundary").map { posted[it]!!.jsonPrimitive.content })
        assertTrue(standIn.postedTimestamps(201).isEmpty())
    }

    @Test fun `job 20 - tournaments are searched and paged, image overrides are the user's and an empty id list asks nothing`() = job {
        signIn()
        val city = c.api.getTournaments("city", 1)
        assertEquals(listOf("City Premier League", "City Twenty Trophy") to false, city.tournaments.map { it.name } to city.morePages)
        // An empty search returns more than one page.
        assertTrue(c.api.getTournaments("", 1).morePages)
        // Text with spaces goes as one query value.
        assertEquals(listOf("City Premier League"), c.api.getTournaments("Premier League", 1).tournaments.map { it.name })
        // 999 has no override, so only 501 and 502 come back.
        val overrides = c.api.getSquadImageOverrides(listOf(501, 502, 999))
        assertEquals(setOf(501L, 502L), overrides.keys)
        assertEquals("https://cdn.example.com/p/501.png", overrides.getValue(501).thumb)
        var calls = 0
        // MockEngine counts every request and answers {} to each, so the count shows that an empty
        // id list sends none.
        val counted = RenlaDexApi(SecureStorage(), HttpClient(MockEngine { calls++; respond("{}") }))
        assertEquals(emptyMap<Long, RenlaDexApi.PlayerImageOverride>(), counted.getSquadImageOverrides(emptyList()))
        assertEquals(0, calls)
    }

    @Test fun `job 19 - the video start time is actualStartTime, else publishedAt, and null on a refusal`() = job {
        var seen = ""
        // Builds an API whose every request is answered with the given status and body, recording
        // the request's id query parameter and Authorization header in seen.
        fun youTube(status: HttpStatusCode, body: String) = RenlaDexApi(SecureStorage(), HttpClient(MockEngine { req ->
            seen = "${req.url.parameters["id"]} ${req.headers["Authorization"]}"
            respond(body, status)
        }))
        val live = """{"items":[{"liveStreamingDetails":{"actualStartTime":"2026-05-02T10:00:00Z"},"snippet":{"publishedAt":"2026-05-02T09:00:00Z"}}]}"""
        // The two expected values differ by 3,600,000 ms, the one hour between actualStartTime and
        // publishedAt in these bodies.
        assertEquals(1_777_716_000_000, youTube(HttpStatusCode.OK, live).getYouTubeVideoStartTime("v1", "yt-token"))
        // The video id goes as the id parameter, and the token passed in, not the session's, goes
        // as the bearer header.
        assertEquals("v1 Bearer yt-token", seen)
        val uploaded = """{"items":[{"snippet":{"publishedAt":"2026-05-02T09:00:00Z"}}]}"""
        assertEquals(1_777_712_400_000, youTube(HttpStatusCode.OK, uploaded).getYouTubeVideoStartTime("v2", "yt-token"))
        // A 403 gives null even though the body would parse.
        assertNull(youTube(HttpStatusCode.Forbidden, live).getYouTubeVideoStartTime("v3", "yt-token"))
    }
}
