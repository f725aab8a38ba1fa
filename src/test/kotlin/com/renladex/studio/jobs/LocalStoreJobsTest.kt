/*
 * Runs AppContainer's local stores against the database of a fresh temporary home: inning notes,
 * highlight exports and highlight projects. Each test gets its own container from localContainer
 * and writes through the repo. It then checks the repo's published state and, where shown, the
 * rows in c.db or in a second repo built on the same db. The tests pin the keys: a moment by
 * inning and local id, an export by id within the loaded match, and a project by match, source
 * type and path.
 */
package com.renladex.studio.jobs

import com.renladex.studio.AppContainer
import com.renladex.studio.freePort
import com.renladex.studio.highlight.HighlightProjectsRepo
import com.renladex.studio.scoring.InningNotesRepo
import com.renladex.studio.scoring.InningNotesRepo.NoteType
import com.renladex.studio.useTempHome
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** An `AppContainer` on a fresh home, with every outside address on an unused loopback port. */
internal fun localContainer(): AppContainer {
    // A fresh home comes first, so the container's database starts empty.
    useTempHome()
    // Each property is set before AppContainer() is called. freePort() gives a loopback port, so
    // the container's calls stay on this machine.
    System.setProperty("renladex.api.url", "http://127.0.0.1:${freePort()}/api")
    System.setProperty("renladex.overlay.url", "http://127.0.0.1:${freePort()}")
    System.setProperty("renladex.mqtt.url", "tcp://127.0.0.1:${freePort()}")
    return AppContainer()
}

/** Jobs 16 (inning notes) and 17 (highlight exports and projects). */
class LocalStoreJobsTest {
    private lateinit var c: AppContainer

    /**
     * A new container for every test, so no test sees another's rows.
     */
    @BeforeEach fun start() { c = localContainer() }
    @AfterEach fun stop() = c.close()

    /**
     * Defaults are match 5, inning 11, ball "3.2" and type REACHED_50. A createdAt of 0 lets the
     * repo choose the time, as the second test checks.
     */
    private fun moment(localId: String, inningId: Long = 11, typeId: Int = NoteType.REACHED_50.id, createdAt: Long = 0, note: String = "") =
        InningNotesRepo.Moment(matchId = 5, inningId = inningId, ballEventId = 1, localId = localId, ballNumber = "3.2",
            typeId = typeId, note = note, createdAt = createdAt, updatedAt = 0)

    @Test fun `inning notes are saved, reloaded, deleted, synced and listed unsynced`() {
        val notes = c.inningNotes
        notes.upsert(moment("a", createdAt = 1_000))
        notes.upsert(moment("b", typeId = 42, createdAt = 2_000))
        // A second repo on the same db shows the rows were stored and are read back in the order a
        // then b.
        val reloaded = InningNotesRepo(c.db).apply { loadForMatch(5) }.moments.value
        assertEquals(listOf("a", "b"), reloaded.map { it.localId })
        // Type 42 has no named NoteType, so fromId gives CUSTOM.
        assertEquals(listOf(NoteType.REACHED_50, NoteType.CUSTOM), reloaded.map { NoteType.fromId(it.typeId) })
        notes.markSynced(11, "b")
        // Only unsynced moments are listed, so marking b leaves a.
        assertEquals(listOf("a"), notes.unsynced().map { it.localId })
        notes.delete(11, "a")
        // Deleting a leaves b with its synced flag, and nothing is left unsynced.
        assertEquals(listOf("b" to true), notes.moments.value.map { it.localId to it.synced })
        assertTrue(notes.unsynced().isEmpty())
    }

    @Test fun `a moment is keyed by inning and local id, and a re-save is unsynced again`() {
        val notes = c.inningNotes
        val before = System.currentTimeMillis()
        notes.upsert(moment("a"))
        // A createdAt of 0 is replaced by the current time.
        assertTrue(notes.moments.value.single().createdAt >= before)
        // The same local id in inning 12 is a second moment, not a replacement.
        notes.upsert(moment("a", inningId = 12, createdAt = 700))
        notes.markSynced(11, "a")
        // Re-saving inning 11's "a" after it was synced takes the new createdAt and note and
        // clears synced. The inning 12 moment is unchanged.
        notes.upsert(moment("a", createdAt = 500, note = "fifty"))
        assertEquals(listOf(Triple(500L, "fifty", false), Triple(700L, "", false)),
            notes.moments.value.sortedBy { it.inningId }.map { Triple(it.createdAt, it.note, it.synced) })
        // Delete needs the inning as well as the local id: only the inning 12 moment goes.
        notes.delete(12, "a")
        assertEquals(listOf(11L), notes.moments.value.map { it.inningId })
    }

    @Test fun `highlight exports are inserted, given a video url and deleted`() {
        val h = c.highlights
        val e = h.insert(7, "A v B", "Final overs", listOf("l1", "l2"), 2, 20, 1234, "/tmp/final.mp4")
        // The returned export carries the ball local ids it was given.
        assertEquals(listOf("l1", "l2"), e.ballLocalIds)
        val row = c.db.highlightExportQueries.all().executeAsOne()
        // A new export row has an empty video_id and destination "local".
        assertEquals(Triple(e.id, "", "local"), Triple(row.id, row.video_id, row.destination))
        // Setting a url updates the published export and switches the stored destination to
        // "youtube".
        h.setYoutubeUrl(e.id, "https://video.example/v1")
        assertEquals("https://video.example/v1", h.highlights.value.single().youtubeUrl)
        assertEquals("youtube", c.db.highlightExportQueries.all().executeAsOne().destination)
        // Delete removes the export from both the state and the table.
        h.delete(e.id)
        assertTrue(h.highlights.value.isEmpty())
        assertTrue(c.db.highlightExportQueries.all().executeAsList().isEmpty())
    }

    @Test fun `export writes reach only the loaded match, and no ball ids read as an empty list`() {
        val h = c.highlights
        val other = h.insert(7, "A v B", "", emptyList(), 0, 0, 0, "/tmp/a.mp4")
        // This insert is for match 8. The delete and the url below both target the match 7 export.
        h.insert(8, "C v D", "", listOf("x"), 1, 10, 0, "/tmp/c.mp4")
        h.delete(other.id)
        h.setYoutubeUrl(other.id, "https://video.example/v2")
        h.loadForMatch(7)
        // Loading match 7 finds its export untouched, because neither the delete nor the url
        // reached it. An empty id list reads back as empty, with no url.
        assertEquals(listOf(emptyList<String>() to null), h.highlights.value.map { it.ballLocalIds to it.youtubeUrl })
    }

    @Test fun `a highlight project re-saved keeps its creation time, is touched and deleted`() {
        val p = c.highlightProjects
        val first = p.upsert(7, "A v B", "device", "/v/a.mp4")
        // The 5 ms sleeps keep lastEditedAt values distinct in milliseconds.
        Thread.sleep(5)
        val again = p.upsert(7, "A v B final", "device", "/v/a.mp4", "Cup")
        // Same match, source type and path means one project: its createdAt is kept, while
        // lastEditedAt and the names are updated.
        assertEquals(first.createdAt, again.createdAt)
        assertTrue(again.lastEditedAt > first.lastEditedAt)
        assertEquals(listOf("A v B final" to "Cup"), p.projects.value.map { it.matchName to it.seriesName })
        Thread.sleep(5)
        p.touch(7, "device", "/v/a.mp4")
        // touch is stored: a new repo on the same db reads the later edit time.
        assertTrue(HighlightProjectsRepo(c.db).projects.value.single().lastEditedAt > again.lastEditedAt)
        p.delete(again.id)
        assertTrue(p.projects.value.isEmpty())
    }

    @Test fun `projects are one per match, source type and path, newest edit first`() {
        val p = c.highlightProjects
        p.upsert(7, "A v B", "device", "/v/a.mp4")
        Thread.sleep(5)
        p.upsert(7, "A v B", "url", "/v/a.mp4")
        Thread.sleep(5)
        p.upsert(8, "C v D", "device", "/v/a.mp4")
        Thread.sleep(5)
        // Touching match 7's device project moves it to the front. Touching match 9, which has no
        // project, adds none.
        p.touch(7, "device", "/v/a.mp4")
        p.touch(9, "device", "/v/a.mp4")
        // There are three projects because a new source type and a new match each make a new key.
        // They are ordered by last edit, newest first.
        assertEquals(listOf(7L to "device", 8L to "device", 7L to "url"), p.projects.value.map { it.matchId to it.sourceType })
    }
}
