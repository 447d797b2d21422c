/*
 * Exercises Store on Robolectric's files and preferences. It installs the bundled tracks and zone
 * plans and reads a session back. It imports a track against an existing copy, decided by
 * updatedAtMs. It exports a backup with BackupIo and restores it into a Store whose data folder
 * was emptied.
 */
package org.braleza.kartdelta.session

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.TrackCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store = Store(context)

    @Test
    fun builtInTracksAndZonesInstallOnceAndASessionReadsBack() {
        store.installBuiltInTracks(context.assets)
        store.installBuiltInZones(context.assets)
        val kno = store.track("kno-itupetro-2026-11")!!
        assertEquals(1, kno.splits.size)
        assertNotNull(store.zonePlan(kno.id))
        // The bundled reference lap is a usable reference round the bundled track.
        val ref = SharedLap.decode(context.assets.open("references/kno-itupetro-2026-11.json").reader().readText())
        assertNotNull(ref.toReference(org.braleza.kartdelta.core.LocalProjection(kno.startFinish.center)))
        // A deleted built-in track is not installed again.
        store.deleteTrack(kno.id)
        store.installBuiltInTracks(context.assets)
        // The deletion is remembered, so a second install leaves the track absent.
        assertNull(store.track(kno.id))

        val meta = store.newSession(kno, ReferenceMode.SESSION_BEST, null, countdownMinutes = 10, kartNumber = " 7 ")
        // A new session becomes the active one.
        assertEquals(meta.id, store.activeSessionId())
        store.saveSession(meta.copy(bestLapMs = 48_000))
        val back = store.session(meta.id)!!
        // The kart number is stored trimmed.
        assertEquals("7", back.kartNumber)
        assertEquals(48_000L, back.bestLapMs)
        assertEquals(kno.name, store.trackFor(back)?.name)
    }

    @Test
    fun anImportedTrackReplacesAnOlderOneWithItsIdButNotANewer() {
        val track = TrackCodec.decode(context.assets.open("tracks/kno-itupetro-2026-11.json").reader().readText())
        store.saveTrack(track.copy(name = "Old", updatedAtMs = 1))
        // The saved copy is older than the bundled one, so the import replaces it and the message
        // names the imported track.
        assertEquals("Updated KNO Itupetro.", store.importTrack(track))
        assertEquals("KNO Itupetro", store.track(track.id)!!.name)
        // A saved copy one millisecond newer wins, and the message names the copy that was kept.
        store.saveTrack(track.copy(name = "Mine", updatedAtMs = track.updatedAtMs + 1))
        assertEquals("You already have a newer version of Mine.", store.importTrack(track))
    }

    @Test
    fun aBackupRestoredIntoAnEmptyStoreBringsBackSessionsTracksAndLaps() {
        store.installBuiltInTracks(context.assets)
        val track = store.track("kno-itupetro-2026-11")!!
        val meta = store.newSession(track, ReferenceMode.SESSION_BEST, null, countdownMinutes = 0)
        // One line of log text reads back as one fix.
        store.fixLog(meta.id).writeText("1,2,3.0,4.0,,,,,#\n")
        store.clearActiveSession()
        val lap = SharedLap.decode(context.assets.open("references/kno-itupetro-2026-11.json").reader().readText())
        store.saveAllTimeBest(lap)
        val zip = File(context.cacheDir, "b.kdbackup")
        val manifest = zip.outputStream().use { BackupIo.export(store, it) }
        // The manifest counts the one session.
        assertEquals(1, manifest.sessions)

        // Deleting everything under dataDir and opening a new Store makes the restore start from
        // nothing.
        store.dataDir.listFiles()!!.forEach { it.deleteRecursively() }
        val empty = Store(context)
        assertNull(empty.session(meta.id))
        val said = BackupIo.restore(context, empty, Uri.fromFile(zip))
        // The restore's message must mention the count, and it is shown if the check fails.
        assertTrue(said, said.contains("1"))
        assertEquals(meta.startedAtMs, empty.session(meta.id)!!.startedAtMs)
        assertEquals(1, empty.fixes(meta.id).size)
        assertNotNull(empty.track(track.id))
        assertNotNull(empty.allTimeBest(track.id))
    }
}
