/*
 * Checks YouTubeMetadataBuilder.build, which turns its inputs into a title and a description. The
 * inputs are a Match, a typed title, the highlight balls, the total length in seconds and the
 * spacing between chapters. The title is tidied and given a highlights header. The description
 * lists the teams, series and location, a count and length line, and one chapter per ball at its
 * index times the spacing. Missing match fields fall back to Team A and Team B, and their lines
 * are left out.
 */
package com.renladex.studio.jobs

import com.renladex.studio.api.Match
import com.renladex.studio.scoring.BallEvent
import com.renladex.studio.youtube.YouTubeMetadataBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 19: the title and description of a highlight upload. */
class YouTubeMetadataJobTest {
    /**
     * The batter defaults to an empty name, which the chapters show as "Batter".
     */
    private fun ball(n: String, runs: Int = 0, wicket: Boolean = false, boundary: Boolean = false, extras: Int = 0, bat: String = "") =
        BallEvent(1, 11, n, streamUptimeMs = 0, actualStartMs = 0, utcMs = 0, runs = runs, extraRuns = extras,
            wicket = wicket, boundary = boundary, batsmanName = bat)

    @Test fun `title, description and chapters are built from the match and its balls`() {
        val match = Match(1, "Final", teamA = "Alpha", teamAShort = "ALP", teamB = "Beta", teamBShort = "BET",
            series = "Cup", matchNumber = "Match 3", location = "Pune")
        // The typed title has outer spaces, runs of spaces and mixed case.
        val meta = YouTubeMetadataBuilder.build(match, "  final   OVER thriller ",
            listOf(ball("0.2", 4, boundary = true, bat = "Rao"), ball("1.1", wicket = true, bat = "Khan"), ball("2.3", 1)), 125, 7.5)
        // Spaces are trimmed and collapsed, and each word gets a capital first letter with the
        // rest kept ("OVER" stays). Then " · Highlights | " and the short team names follow.
        assertEquals("Final OVER Thriller · Highlights | ALP vs BET", meta.title)
        // The description keeps the raw title trimmed but not collapsed, and 125 s reads "2m 5s".
        // Chapters fall at 0, 7.5 and 15 s, shown cut to whole seconds as 0:07 and 0:15.
        assertEquals("🎬 final   OVER thriller\n\nALP vs BET\nCup · Match 3\n📍 Pune\n\n3 highlights · 2m 5s\n\nChapters:" +
            "\n0:00 Ov 0.2 FOUR — Rao\n0:07 Ov 1.1 WICKET — Khan\n0:15 Ov 2.3 1 RUN — Batter", meta.description)
    }

    @Test fun `titles fall back to a generic header and keep a header already typed`() {
        val build = { m: Match, t: String -> YouTubeMetadataBuilder.build(m, t, emptyList(), 45, 10.0) }
        // A blank title gives the generic header, and the missing team B reads "Team B".
        val bare = build(Match(2, "x", teamA = "Alpha"), " ")
        assertEquals("Highlights | Alpha vs Team B", bare.title)
        // There are no series or location lines and, with no balls, no chapters.
        assertEquals("Alpha vs Team B\n\n0 highlights · 45s", bare.description)
        // A title that already says highlights gets no header added.
        assertEquals("Alp Vs Bet HIGHLIGHTS", build(Match(3, "x", teamAShort = "ALP", teamBShort = "BET"), "alp VS bet HIGHLIGHTS").title)
        // 30 repeats give 150 characters, and the title is cut to 100.
        assertEquals(100, build(Match(4, "x"), "word ".repeat(30)).title.length)
    }

    @Test fun `chapter labels follow the ball, and times past an hour show hours`() {
        // Chapter i is at i × 1241.7 s: 2483.4 shows as 41:23 and 3725.1 as 1:02:05.
        val meta = YouTubeMetadataBuilder.build(Match(5, "x"), "", listOf(ball("0.1", 6), ball("0.2", 4), ball("0.3", extras = 1),
            ball("0.4")), 3725, 1241.7)
        // 6 runs reads SIX, and 4 runs without the boundary flag reads "4 RUNS". Extras alone read
        // EXTRAS and nothing reads BALL. The 3725 s length stays in minutes as 62m 5s.
        assertEquals("Team A vs Team B\n\n4 highlights · 62m 5s\n\nChapters:\n0:00 Ov 0.1 SIX — Batter\n20:41 Ov 0.2 4 RUNS — Batter" +
            "\n41:23 Ov 0.3 EXTRAS — Batter\n1:02:05 Ov 0.4 BALL — Batter", meta.description)
    }
}
