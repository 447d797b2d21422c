/*
 * Checks race rooms and their links against the stub server, with the other drivers as separate
 * API clients. phone makes a second device's Store on the same server and registers it. room
 * creates a room through such a client. drive feeds a fix log to the location manager, waiting out
 * each gap so the phone's clock and the fixes agree. The tests mix UI commands on the app's phone
 * with direct calls from the other clients, then check the screen and the server's view of the
 * room.
 */
package org.braleza.kartdelta

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.core.RoomLap
import org.braleza.kartdelta.session.CreateRoom
import org.braleza.kartdelta.session.FeedBody
import org.braleza.kartdelta.session.kartLog
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.session.otherDevice
import org.braleza.kartdelta.ui.roomCodeFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Race rooms (job 13) and their App Links (job 23), with a second driver on another phone. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoomTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun phone(run: AppRun, name: String) =
        KdApi(Store(otherDevice(run.app, name)).apply { serverUrl = run.stubs.serverUrl }).apply { ensureRegistered(name) }

    private fun room(run: AppRun, owner: KdApi, pin: String? = null) = owner.createRoom(CreateRoom("Friday", "race", "kno-itupetro-2026-11",
        TrackCodec.decode(run.app.assets.open("tracks/kno-itupetro-2026-11.json").reader().readText()), durationMin = 20, pin = pin))

    /** Gives [fixes] to the location manager at their own pace; the phone's time at each. */
    private fun drive(run: AppRun, fixes: List<RawFix>): List<Long> {
        // last stays 0 until the first fix, so no wait comes before that fix.
        var last = 0L
        return fixes.map { f ->
            val ms = f.elapsedNanos / 1_000_000
            if (last > 0) run.device.run("wait ${ms - last}")
            // Fixes carry their own speed at 3 m accuracy and are stamped with the phone's clock
            // at the time each is sent.
            run.device.run("fix ${f.lat} ${f.lon} ${f.speedMps} 3"); last = ms
            // The phone's UTC right after each fix, which the callers compare with server times.
            run.clock.utc()
        }
    }

    @Test
    fun aRoomOfTwoFromCreateToResults() {
        AppRun(compose).use { run ->
            for (c in listOf("allow", "tap Create room", "type 1=Ana", "tap Race", "tap Create room", "wait 2000")) run.device.run(c)
            val code = run.store.roomCodes().first()
            // The second driver joins with kart "7" through the API, outside the app.
            val bia = phone(run, "Bia").apply { join(code, "Bia", "7") }
            run.device.run("wait 3500")
            compose.onNodeWithText("Drivers (2)").assertExists()
            for (c in listOf("tap Race", "wait 500", "tap Start the race now", "wait 500", "tap Go to the board", "wait 1000")) run.device.run(c)
            val start = bia.room(code).startedAt!!
            // One flying lap of 51,000 ms is reported a second after the start, so the board has
            // two drivers.
            bia.feed(code, FeedBody(emptyList(), listOf(RoomLap(start + 1000, 1, 1, 51_000, "FLYING", false, false)), null))
            drive(run, kartLog(run.app, 1))
            run.device.run("wait 3000")
            compose.onNodeWithText("OF 2", substring = true).assertExists()
            compose.onNodeWithText("BIA", substring = true).assertExists()
            for (c in listOf("hold Hold to end 2500", "wait 1000", "back", "tap Driver", "tap $code", "wait 500",
                "tap Finish the race", "wait 1000", "tap Results", "wait 1000")) run.device.run(c)
            compose.onNodeWithText("Classification").assertExists()
            compose.onNodeWithText("Bia").assertExists()
            run.device.run("tap Share card")
            compose.onNodeWithText("Pro cards have no yellow band.").assertExists()
        }
    }

    @Test
    fun theRaceStartsByItselfAtTheLaunchFromTheGrid() {
        AppRun(compose).use { run ->
            for (c in listOf("allow", "tap Create room", "type 1=Ana", "tap Race", "tap Create room", "wait 2000",
                "tap Race", "wait 500", "tap Go to the board", "wait 1000")) run.device.run(c)
            // fetchSemanticsNodes, so the test checks that a grid label exists, however many there
            // are.
            assertTrue(compose.onAllNodesWithText("GRID").fetchSemanticsNodes().isNotEmpty())
            // Two seconds standing on the grid, then away, over the line three seconds on.
            val times = drive(run, kartLog(run.app, 1).take(50))
            run.device.run("wait 3000")
            compose.onAllNodesWithText("GRID").assertCountEquals(0)
            val started = KdApi(run.store).room(run.store.roomCodes().first()).startedAt!!
            // The server's start must match the phone's time at the tenth fix within 5 ms; the
            // room service reads the same DeviceClock.
            assertEquals(times[9].toDouble(), started.toDouble(), 5.0) // the last fix standing
            run.device.run("hold Hold to end 2500")
        }
    }

    @Test
    fun aRoomWithAPinTakesOnlyThatPin() {
        AppRun(compose).use { run ->
            run.store.driverName = "Ana"
            val owner = phone(run, "Caio")
            val created = room(run, owner, pin = "4321")
            // The join link opens as a VIEW intent, and the wrong PIN is typed first.
            for (c in listOf("intent VIEW data=${created.joinUrl}", "wait 2000", "type 1=1234", "tap Agree and join", "wait 1000")) run.device.run(c)
            compose.onNodeWithText("Wrong room PIN.").assertExists()
            for (c in listOf("type 1=4321", "tap Agree and join", "wait 1000")) run.device.run(c)
            // After the right PIN, exactly one member is listed: the driver who joined.
            assertEquals(listOf("Ana"), owner.room(created.code).members.map { it.name })
        }
    }

    @Test
    fun directorAndRoomLinksOpenTheirScreens() {
        AppRun(compose).use { run ->
            run.store.driverName = "Ana"
            val created = room(run, phone(run, "Caio"))
            // A scanned lobby QR carries the room link.
            for (c in listOf("tap Tracks", "tap Scan a QR code", "scan ${created.joinUrl}", "wait 1000")) run.device.run(c)
            compose.onNodeWithText("Agree and join").assertExists()
            run.device.run("intent VIEW data=${created.directorUrl}")
            run.device.run("wait 2000")
            compose.onNodeWithText("Share the race director link").assertExists()
            // A lowercased code in a link still opens the join screen.
            run.device.run("intent VIEW data=https://racelink.example/j/${created.code.lowercase()}")
            run.device.run("wait 1000")
            compose.onNodeWithText("Agree and join").assertExists()
            // A link without a room code leaves the join screen as it was.
            run.device.run("intent VIEW data=https://racelink.example/about")
            compose.onNodeWithText("Agree and join").assertExists()
        }
    }

    @Test
    fun aFullRoomIsRefusedWithTheServicesMessage() {
        AppRun(compose).use { run ->
            run.store.driverName = "Ana"
            val owner = phone(run, "Caio")
            val created = room(run, owner)
            // Ten joins from other clients fill the room before this phone tries.
            for (i in 1..10) phone(run, "d$i").join(created.code, "d$i", null)
            for (c in listOf("intent VIEW data=${created.joinUrl}", "wait 1000", "tap Agree and join", "wait 1000")) run.device.run(c)
            compose.onNodeWithText("The room is full: 10 drivers.").assertExists()
        }
    }

    @Test
    fun roomCodesKeepToTheirAlphabet() {
        // Codes are trimmed and uppercased, and a link yields its last path segment.
        assertEquals("ABC234", roomCodeFrom(" abc234 "))
        assertEquals("ABC234", roomCodeFrom("https://racelink.example/j/ABC234"))
        // Codes holding I, or 1 and O, are refused, as is a code of five characters.
        assertNull(roomCodeFrom("ABCI34"))
        assertNull(roomCodeFrom("ABC1O4"))
        assertNull(roomCodeFrom("ABC23"))
    }
}
