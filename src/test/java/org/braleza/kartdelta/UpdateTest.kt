package org.braleza.kartdelta

import android.app.job.JobScheduler
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.braleza.kartdelta.stubs.ReleaseStub
import org.braleza.kartdelta.update.AppUpdate
import org.braleza.kartdelta.update.UpdateJob
import org.braleza.kartdelta.update.UpdateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 20 (app updates against the release stand-in) and 22 (the board gallery). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun schedulesTheJobShowsTheNewerReleaseAndRefusesABadHash() {
        val folder = Files.createTempDirectory("releases").toFile()
        File(folder, "release.json").writeText("""{"packageName":"org.braleza.kartdelta","versionCode":999999,"versionName":"9.9"}""")
        File(folder, "kartdelta.apk").writeBytes(ByteArray(4096) { it.toByte() })
        val releases = ReleaseStub(folder).also { it.start() }
        AppRun(compose).use { run ->
            val jobs = run.app.getSystemService(JobScheduler::class.java).allPendingJobs
            assertEquals(UpdateJob::class.java.name, jobs.single().service.className)
            run.store.updateUrl = releases.url
            run.device.run("tap More")
            repeat(20) { if (AppUpdate.state.value is UpdateState.None) Thread.sleep(200) }
            run.device.run("wait 500")
            compose.onNodeWithText("Kart Delta 9.9 is ready").assertExists()
            val release = (AppUpdate.state.value as UpdateState.Available).release
            val bad = release.copy(sha256 = "0".repeat(64))
            val refused = assertThrows(IOException::class.java) { AppUpdate.download(run.app, bad) { false } }
            assertEquals("digest", refused.message)
            // Robolectric reads no real package, so the stand-in's bytes stop at the package check.
            assertEquals("package", assertThrows(IOException::class.java) { AppUpdate.download(run.app, release) { false } }.message)
        }
        releases.stop()
    }

    @Test
    fun boardDemoShowsAGalleryFrame() {
        AppRun(compose).use { run ->
            run.device.run("intent MAIN boardDemo=3")
            compose.onNodeWithText("1:35 driven").assertExists()
            compose.onNodeWithText("Hold to end").assertExists()
        }
    }
}
