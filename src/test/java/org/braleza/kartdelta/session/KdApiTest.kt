/*
 * Drives KdApi against the server that Stubs.start returns, started once in the companion for the
 * whole class and stopped after it. Each phone is a context from otherDevice, so every Store keeps
 * its own preferences and files. The tests cover device registration and accounts, a two-driver
 * room from creation to results, and a league together with the public-lap leaderboard. Refusals
 * are checked by the status carried on ApiException.
 */
package org.braleza.kartdelta.session

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.braleza.kartdelta.core.RoomLap
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.stubs.Stubs
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Another phone: its own settings and files beside the app's. */
fun otherDevice(app: Application, name: String): Context = object : ContextWrapper(app) {
    // Returning itself keeps any code that asks for the application context on this device's
    // preferences and files.
    override fun getApplicationContext(): Context = this
    // Prefixing each preferences file with the device name keeps every device's settings apart.
    override fun getSharedPreferences(file: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name-$file", mode)
    // Each device gets its own folder under the app's files, created the first time it is asked
    // for.
    override fun getFilesDir(): File = File(super.getFilesDir(), name).apply { mkdirs() }
}

@RunWith(RobolectricTestRunner::class)
class KdApiTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh Store on the device's context is pointed at the test server before KdApi is built on
     * it.
     */
    private fun api(device: String) = Store(otherDevice(app, device)).let { it.serverUrl = stubs.serverUrl; KdApi(it) }
    private val track = TrackCodec.decode(app.assets.open("tracks/kno-itupetro-2026-11.json").reader().readText())
    private val lap = SharedLap.decode(app.assets.open("references/kno-itupetro-2026-11.json").reader().readText())

    private fun refused(status: Int, call: () -> Unit) = try {
        // fail throws an AssertionError, which the catch does not take, so a call that succeeds
        // fails the test.
        call(); fail("not refused")
    } catch (e: ApiException) {
        // The exception's message is shown when the status differs.
        assertEquals(e.message, status, e.status)
    }

    @Test
    fun registerRenameAndTheAccountsRefusals() {
        val a = api("a")
        // Before registering, the device has no identity, so me is refused with 401.
        refused(401) { a.me() }
        assertEquals("Ana", a.ensureRegistered("Ana").name)
        // Registering again under a new name renames the same device.
        assertEquals("Ana B", a.ensureRegistered("Ana B").name)
        assertEquals("Ana B", a.me().name)
        a.createAccount("ana@example.org", "secret-1")
        // A wrong current password is refused with 403, and the device stays registered.
        refused(403) { a.changePassword("wrong", "secret-2") }
        assertTrue(a.registered)
        refused(401) { api("b").logIn("ana@example.org", "nope") }
        assertEquals("Ana B", api("c").logIn("ana@example.org", "secret-1").name)
    }

    @Test
    fun aRoomOfTwoDriversGivesResultsFromTheirLaps() {
        val a = api("a").apply { ensureRegistered("Ana") }
        val b = api("b").apply { ensureRegistered("Bia") }
        val room = a.createRoom(CreateRoom("Friday", "race", track.id, track, lap, laps = 2))
        // Room codes are six characters from an alphabet without I, L, O, 0 or 1.
        assertTrue(room.code.matches(Regex("[A-HJKMNP-Z2-9]{6}")))
        a.join(room.code, "Ana", null)
        assertEquals(2, b.join(room.code, "Bia", "7").members.size)
        val start = a.start(room.code).startedAt!!
        // laps(50_000, 49_000) gives crossings at start + 50 s and start + 99 s, numbered 1 and 2,
        // all in stint 1.
        fun laps(vararg ms: Long) = ms.runningReduce { x, y -> x + y }.mapIndexed { i, t ->
            RoomLap(start + t, i + 1, 1, ms[i], "FLYING", false, false)
        }
        a.feed(room.code, FeedBody(emptyList(), laps(50_000, 49_000), null))
        b.feed(room.code, FeedBody(emptyList(), laps(51_000, 50_500), null))
        val results = b.results(room.code).results!!
        // The first driver finishes two laps at 99 s against 101.5 s for the second, so the first
        // is classified ahead, and 49 s is the quickest lap.
        assertEquals(listOf("Ana", "Bia"), results.classification.map { it.name })
        assertEquals(49_000L, results.fastestLap!!.ms)
    }

    @Test
    fun aLeagueJoinedAndLeftAndAPublicLapOnTheLeaderboard() {
        val a = api("a").apply { ensureRegistered("Ana") }
        val b = api("b").apply { ensureRegistered("Bia") }
        val league = a.createLeague("Winter", "Ana")
        assertTrue(b.joinLeague(league.code, "Bia").joined)
        assertEquals(listOf(league.code), b.myLeagues().map { it.code })
        b.leaveLeague(league.code)
        // After leaving, the league still reads back, now with joined false.
        assertFalse(b.league(league.code).joined)

        a.publishLap(track.id, lap, "7")
        val board = b.leaderboard(track.id)
        assertEquals(listOf(lap.lapMs), board.laps.map { it.lapMs })
        assertEquals(lap.lapMs, b.publicLap(board.laps[0].id).lapMs)
    }

    companion object {
        private val stubs = Stubs.start()
        @AfterClass @JvmStatic fun stop() = stubs.stop()
    }
}
