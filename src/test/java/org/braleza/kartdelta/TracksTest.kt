/*
 * Drives the whole app inside Robolectric to check track editing, the tracks list, the public
 * leaderboard, backup and restore, and every import route. Each UI test opens an AppRun and seeds
 * or reads its store directly. It then sends textual commands such as "tap", "drag", "pick" and
 * "intent" to run.device, waits for or asserts on Compose text, and finally checks what the store
 * holds. The last test skips the UI: it calls Sharing.import on a freshly built Store and asserts
 * on the returned message strings. Every test expects the built-in track with id KNO to be
 * installed.
 */
package org.braleza.kartdelta

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import kotlinx.serialization.json.Json
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.ui.Sharing
import org.braleza.kartdelta.session.BackupIo
import org.braleza.kartdelta.core.flipped
import org.braleza.kartdelta.session.KdApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Id of the built-in track that every test looks up or copies; the `!!` after store.track(KNO)
 * makes a missing install fail at once.
 */
private const val KNO = "kno-itupetro-2026-11"

/** The track editor, the tracks list, import, backup and the public leaderboard. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TracksTest {
    /**
     * The rule starts no activity of its own; onNodeWithText searches whatever the app under
     * AppRun is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun editLinesOfASessionWithNoLapsThenItsReviewTimesThem() {
        // `use` closes the run even when an assertion inside throws, so one failing test does not
        // leak its app into the next.
        AppRun(compose).use { run ->
            val kno = run.store.track(KNO)!!
            // The copy gets a new id so the built-in track is left as it was. Its start/finish is
            // flipped, so the recorded drive is expected to time no full laps, which the review
            // then reports.
            val flipped = kno.copy(id = "kno-flipped", name = "KNO Flipped", startFinish = kno.startFinish.flipped())
            run.store.saveTrack(flipped)
            recordSession(run, track = flipped)
            run.device.run("tap Sessions")
            run.device.run("tap KNO Flipped")
            compose.waitFor("No full laps were timed")
            run.device.run("tap Edit lines")
            run.device.run("tap Start/finish")
            // Flipping again in the editor restores the original direction, which is why the
            // review after saving shows "Compare laps".
            run.device.run("tap Flip direction")
            run.device.run("tap Wider")
            // Wider takes the line from 20 m to 24 m and Narrower brings it back to 20 m, the
            // exact width asserted after saving.
            compose.onNodeWithText("24 m wide", substring = true).assertExists()
            run.device.run("tap Narrower")
            run.device.run("drag 231 323 231 323") // a tap on the driven outline, 15 m on: the line moves there
            // Rotates the line by 30 degrees about the same point; after the two flips cancel out,
            // the saved heading is expected near 120 degrees.
            run.device.run("twist 231 323 30")
            run.device.run("tap Add split")
            compose.onNodeWithText("Split 2").assertExists()
            // Add split made a second split; deleting one leaves the single split that the saved
            // track is checked to have.
            run.device.run("tap Delete")
            // Drawing the map fills the tile cache, which is checked for files after saving.
            run.device.run("screenshot target/tracks-editor.png") // draws the map: its tiles come from the stand-in
            run.device.run("tap Save")
            compose.waitFor("Compare laps")
            compose.onNodeWithText("Compare laps").assertExists()
            val saved = run.store.track("kno-flipped")!!.startFinish
            // The heading may be off by up to 3 degrees, but the width must be exactly 20 m.
            assertEquals(120.0, saved.headingDeg, 3.0)
            assertEquals(20.0, saved.widthM, 0.0)
            // The tap on the outline moved the line's centre east by more than 0.0001 degrees of
            // longitude.
            assertTrue(saved.center.lon > kno.startFinish.center.lon + 0.0001)
            assertEquals(1, run.store.track("kno-flipped")!!.splits.size)
            // `list()!!` also fails the test if the tiles/osm folder was never created.
            assertTrue(File(run.app.cacheDir, "tiles/osm").list()!!.isNotEmpty())
            // A recording with no track: a track is made from its driven outline.
            val recording = recordSession(run, track = null)
            // Back to the sessions list, where the session with no track is listed under "No
            // track".
            run.device.run("back")
            run.device.run("tap No track")
            compose.waitFor("Make a track from this")
            run.device.run("tap Make a track from this")
            run.device.run("tap Add start/finish line")
            run.device.run("type 0=KNO Nova")
            run.device.run("tap Save")
            // `single` fails if the save made zero tracks or more than one with this name.
            val made = run.store.tracks().single { it.name == "KNO Nova" }
            // The outline keeps one point per fix faster than 1.5 m/s, and a fix with no speed
            // counts as 5.0 m/s, so it is kept. For example, fixes at 0, 2 and no speed give 2
            // outline points.
            assertEquals(run.store.fixes(recording.id).count { (it.speedMps ?: 5.0) > 1.5 }, made.outline.size)
            // Saving the made track also relinks the recording to it.
            assertEquals(made.id, run.store.session(recording.id)!!.trackId)
        }
    }

    @Test
    fun tracksListShowsEveryTrackAndOpensItsEditorAndLeaderboard() {
        AppRun(compose).use { run ->
            run.store.saveTrack(run.store.track(KNO)!!.copy(id = "kno-curto", name = "KNO Curto"))
            run.device.run("tap Tracks")
            compose.onNodeWithText("KNO Curto").assertExists()
            compose.onNodeWithText("KNO Itupetro").assertExists()
            run.device.run("tap Edit") // the last one listed: KNO Itupetro
            compose.onNodeWithText("Edit track").assertExists()
            compose.onNodeWithText("KNO Itupetro").assertExists()
            run.device.run("back")
            // The leaderboard is reached from the tracks list and is headed by the track's name.
            run.device.run("tap Leaderboard")
            compose.onNodeWithText("Public laps").assertExists()
            compose.onNodeWithText("KNO Itupetro").assertExists()
        }
    }

    @Test
    fun publicLeaderboardLoadsALapAsAReferenceAndTakesMineDown() {
        AppRun(compose).use { run ->
            val lap = SharedLap.decode(run.app.assets.open("references/$KNO.json").reader().readText())
            // The first phone publishes with kart "7", which the board later shows as "kart 7".
            KdApi(run.store).apply { ensureRegistered("Bruno"); publishLap(KNO, lap.copy(driver = "Bruno"), "7") }
            run.store.deviceId = ""; run.store.deviceSecret = "" // another phone from here on
            run.store.driverName = "Ana"
            // The second phone's lap is 500 ms slower and has no kart number.
            KdApi(run.store).apply { ensureRegistered("Ana"); publishLap(KNO, lap.copy(driver = "Ana", lapMs = lap.lapMs + 500), null) }
            run.device.run("tap Tracks")
            run.device.run("tap Leaderboard")
            // The current phone's own entry carries the "(you)" suffix.
            compose.waitFor("Ana (you)")
            compose.onNodeWithText("kart 7").assertExists()
            run.device.run("tap Bruno")
            // Adding a board lap stores it as a saved lap, which the Drive screen later offers as
            // a reference.
            run.device.run("tap Add to my saved laps")
            compose.waitFor("Added Bruno")
            run.device.run("tap Take my lap down")
            compose.waitFor("Your lap is off the board.")
            // Taking the lap down removes only this phone's entry from the board.
            compose.onNodeWithText("Ana (you)").assertDoesNotExist()
            run.device.run("back")
            run.device.run("tap Drive")
            run.device.run("tap A saved lap")
            // The saved lap is listed under its driver's name followed by a comma.
            compose.onNodeWithText("Bruno, ", substring = true).assertExists()
        }
    }

    @Test
    fun backupIsSharedAndRestoreBringsBackOnlyWhatIsMissing() {
        AppRun(compose).use { run ->
            val gone = recordSession(run)
            // Two sessions on the one built-in track, hence "2 sessions, 1 tracks".
            val kept = recordSession(run)
            run.device.run("tap More")
            run.device.run("tap Make a backup")
            compose.waitFor("2 sessions, 1 tracks")
            val backup = sharedFile(run)
            assertTrue(backup.name.endsWith(".kdbackup"))
            // The copy sits in the app's files folder, and that path is what the picker is given.
            val copy = File(run.app.filesDir, "backup.kdbackup").also { backup.copyTo(it) }
            run.store.deleteSession(gone.id)
            // One session is removed and the other is changed, so the restore must re-add the
            // first and leave the second alone.
            run.store.saveSession(kept.copy(kartNumber = "9"))
            run.device.run("tap Restore a backup")
            run.device.run("pick ${copy.path}")
            compose.waitFor("Restored")
            compose.onNodeWithText("Restored 1 session. 1 session was already here.").assertExists()
            // Two recordings made by recordSession are expected to log identical fixes, so the
            // restored log must match the kept one.
            assertEquals(run.store.fixLog(kept.id).readText(), run.store.fixLog(gone.id).readText())
            // The kart number set after the backup survives, so an existing session is never
            // overwritten by the restore.
            assertEquals("9", run.store.session(kept.id)!!.kartNumber)
        }
    }

    @Test
    fun importsTrackLapBackupAndQrFromEachWayIn() {
        AppRun(compose).use { run ->
            val kno = run.store.track(KNO)!!
            // Writes the text to a file in filesDir and returns its path for the "pick" and
            // "intent" commands.
            fun file(name: String, text: String) = File(run.app.filesDir, name).apply { writeText(text) }.path
            val track = file("b.json", TrackCodec.encode(kno.copy(id = "kno-b", name = "KNO B")))
            val lap = file("lap.kdlap.json", run.app.assets.open("references/$KNO.json").reader().readText())
            val session = recordSession(run)
            // The backup is exported while the session exists, and the session is then deleted so
            // that importing the backup has something to restore.
            val backup = File(run.app.filesDir, "b.kdbackup").also { f -> f.outputStream().use { BackupIo.export(run.store, it) } }
            run.store.deleteSession(session.id)
            // A text file that is not a track, used to check the refusal message.
            val junk = file("notes.txt", "nothing to import")

            run.device.run("tap Tracks")
            run.device.run("tap Import a file")
            run.device.run("pick $track")
            compose.onNodeWithText("Added KNO B.").assertExists()
            // Opening a lap file through a VIEW intent adds it as a saved lap, and it is the only
            // one for KNO.
            run.device.run("intent VIEW file=$lap")
            compose.onNodeWithText("Added", substring = true).assertExists()
            assertEquals(1, run.store.savedLaps(KNO).size)
            // A SEND intent carrying a backup runs a restore, which brings the deleted session
            // back.
            run.device.run("intent SEND stream=${backup.path}")
            compose.waitFor("Restored 1 session")
            assertTrue(run.store.session(session.id) != null)
            run.device.run("tap Scan a QR code")
            // A QR payload made by TrackCodec is imported as a track in the same way as a file.
            run.device.run("scan " + TrackCodec.encodeQr(kno.copy(id = "kno-qr", name = "KNO QR")))
            compose.onNodeWithText("Added KNO QR.").assertExists()
            run.device.run("tap Import a file")
            run.device.run("pick $junk")
            compose.onNodeWithText("This is not a Kart Delta track file.").assertExists()
            run.device.run("tap Scan a QR code")
            run.device.run("scan https://racelink.example/j/ABC234")
            // A scanned link that is not a track is answered with a message quoting its last path
            // segment.
            compose.onNodeWithText("ABC234", substring = true).assertExists()
        }
    }

    @Test
    fun anInvalidTrackIsRefusedWithItsReasonAndAnExistingIdOnlyTakesANewerVersion() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Without AppRun a plain Store is used, and the built-in tracks must be installed from
        // assets before KNO can be found.
        val store = Store(app).apply { installBuiltInTracks(app.assets) }
        val kno = store.track(KNO)!!
        // Writes the track as plain JSON to a file and imports it through a file Uri; the returned
        // string is the message a user would see.
        fun import(track: Track) = Sharing.import(app, store,
            Uri.fromFile(File(app.filesDir, "t.json").apply { writeText(Json.encodeToString(Track.serializer(), track)) }))
        // A 100 m line is refused with its reason, and nothing is stored under the new id.
        assertEquals("A timing line has an invalid width.", import(kno.copy(id = "wide", startFinish = kno.startFinish.copy(widthM = 100.0))))
        assertEquals(null, store.track("wide"))
        // Same id but an older updatedAtMs: the import is refused, and the message names the
        // stored track, not the imported one.
        assertEquals("You already have a newer version of KNO Itupetro.", import(kno.copy(name = "Old", updatedAtMs = kno.updatedAtMs - 1)))
        // A newer updatedAtMs replaces the stored track, and the message uses the new name.
        assertEquals("Updated KNO Novo.", import(kno.copy(name = "KNO Novo", updatedAtMs = kno.updatedAtMs + 1)))
        assertEquals("KNO Novo", store.track(KNO)!!.name)
    }
}
