package org.braleza.kartdelta

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.session.SessionMeta
import org.braleza.kartdelta.session.kartLog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A finished session of [laps] laps round the bundled KNO track, recorded the way the app records one. */
fun recordSession(run: AppRun, laps: Int = 4, flagAtMs: Long? = null): SessionMeta {
    val meta = run.store.newSession(run.store.track("kno-itupetro-2026-11"), ReferenceMode.SESSION_BEST, null, 0)
    run.store.fixLog(meta.id).writeText(kartLog(run.app, laps).joinToString("\n") { it.toLogLine() })
    flagAtMs?.let { run.store.addLapFlag(meta.id, 1_000_000_000L + it * 1_000_000) }
    run.store.clearActiveSession()
    return meta.copy(endedAtMs = meta.startedAtMs + 400_000).also(run.store::saveSession)
}

/** Waits (in real time: loading and network run off the main thread) until the screen shows [text]. */
fun ComposeTestRule.waitFor(text: String) {
    runCatching { waitUntil(20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } }
}

/** Reviewing a session, its exports and sharing, and the share cards. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reviewShowsLapsZonesComparisonKeepsTheKartAndDeletes() {
        AppRun(compose).use { run ->
            val meta = recordSession(run, flagAtMs = 100_000)
            run.device.run("tap Sessions")
            run.device.run("tap KNO Itupetro")
            compose.waitFor("Where the time went")
            compose.onNodeWithText("2 ⚑").assertExists()
            compose.onNodeWithText("Where the time went").assertExists()
            compose.onNodeWithText("against lap", substring = true).assertExists()
            run.device.run("tap Add kart")
            run.device.run("type 0=12")
            run.device.run("tap Save")
            assertEquals("12", run.store.session(meta.id)!!.kartNumber)
            compose.onNodeWithText("Kart 12").assertExists()
            run.device.run("tap Delete session")
            run.device.run("tap Confirm: delete this session")
            compose.onNodeWithText("No sessions yet.").assertExists()
            assertEquals(null, run.store.session(meta.id))
        }
    }
}
