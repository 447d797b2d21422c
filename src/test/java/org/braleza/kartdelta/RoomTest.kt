package org.braleza.kartdelta

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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

    private fun room(run: AppRun, owner: KdApi) = owner.createRoom(CreateRoom("Friday", "race", "kno-itupetro-2026-11",
        TrackCodec.decode(run.app.assets.open("tracks/kno-itupetro-2026-11.json").reader().readText()), durationMin = 20))

    @Test
    fun aRoomOfTwoFromCreateToResults() {
        AppRun(compose).use { run ->
            for (c in listOf("allow", "tap Create room", "type 1=Ana", "tap Race", "tap Create room", "wait 2000")) run.device.run(c)
            val code = run.store.roomCodes().first()
            val bia = phone(run, "Bia").apply { join(code, "Bia", "7") }
            run.device.run("wait 3500")
            compose.onNodeWithText("Drivers (2)").assertExists()
            for (c in listOf("tap Race", "wait 500", "tap Start the race now", "wait 500", "tap Go to the board", "wait 1000")) run.device.run(c)
            val start = bia.room(code).startedAt!!
            bia.feed(code, FeedBody(emptyList(), listOf(RoomLap(start + 1000, 1, 1, 51_000, "FLYING", false, false)), null))
            var last = 0L
            for (f in kartLog(run.app, 1)) {
                val ms = f.elapsedNanos / 1_000_000
                if (last > 0) run.device.run("wait ${ms - last}")
                run.device.run("fix ${f.lat} ${f.lon} ${f.speedMps} 3"); last = ms
            }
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
            run.device.run("intent VIEW data=https://racelink.example/j/${created.code.lowercase()}")
            run.device.run("wait 1000")
            compose.onNodeWithText("Agree and join").assertExists()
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
            for (i in 1..10) phone(run, "d$i").join(created.code, "d$i", null)
            for (c in listOf("intent VIEW data=${created.joinUrl}", "wait 1000", "tap Agree and join", "wait 1000")) run.device.run(c)
            compose.onNodeWithText("The room is full: 10 drivers.").assertExists()
        }
    }

    @Test
    fun roomCodesKeepToTheirAlphabet() {
        assertEquals("ABC234", roomCodeFrom(" abc234 "))
        assertEquals("ABC234", roomCodeFrom("https://racelink.example/j/ABC234"))
        assertNull(roomCodeFrom("ABCI34"))
        assertNull(roomCodeFrom("ABC1O4"))
        assertNull(roomCodeFrom("ABC23"))
    }
}
