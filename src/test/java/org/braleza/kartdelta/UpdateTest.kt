/*
 * Checks the in-app updater against a local release server, and checks the board demo frames. The
 * update test builds real packages with aapt and the JDK's jarsigner into a temp folder that also
 * holds release.json. It hands that folder to ReleaseStub and points store.updateUrl at the
 * server. AppUpdate.download must refuse a package signed with another key ("signer") and one
 * whose expected sha256 does not match ("digest") before the UI offers and installs the good
 * build. Order matters because each release() call overwrites kartdelta.apk in the same folder.
 */
package org.braleza.kartdelta

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.res.Configuration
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

    /**
     * Runs an external command with its output on this process's console and fails the test unless
     * it exits with 0.
     */
    private fun tool(vararg command: String) = assertEquals(0, ProcessBuilder(*command).inheritIO().start().waitFor())

    /**
     * Path to a tool in the bin folder of the JDK running the tests.
     */
    private fun jdk(name: String) = File(System.getProperty("java.home"), "bin/$name").path

    /** A package of version 9.9 made as the README makes one: aapt, then the JDK's signer with [keystore]'s `release` key. */
    private fun release(folder: File, keystore: String, password: String): File {
        // Version code 999999 and the app's own package name make this package a newer build of
        // the installed app.
        File(folder, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="org.braleza.kartdelta" android:versionCode="999999" android:versionName="9.9" />""")
        // Any previous build is removed so aapt writes a fresh package.
        val apk = File(folder, "kartdelta.apk").apply { delete() }
        // Needs the framework resources at this fixed path on the machine running the tests.
        tool("aapt", "package", "-M", "$folder/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        tool(jdk("jarsigner"), "-keystore", keystore, "-storepass", password, apk.path, "release")
        return apk
    }

    @Test
    fun installsTheNewerReleaseAndRefusesABadHashOrAnotherSigner() {
        val folder = Files.createTempDirectory("releases").toFile()
        // Release metadata that matches the manifest written by release().
        File(folder, "release.json").writeText("""{"packageName":"org.braleza.kartdelta","versionCode":999999,"versionName":"9.9"}""")
        val releases = ReleaseStub(folder).also { it.start() }
        AppRun(compose).use { run ->
            val jobs = run.app.getSystemService(JobScheduler::class.java).allPendingJobs
            // Starting the app leaves exactly one pending job, and it runs UpdateJob.
            assertEquals(UpdateJob::class.java.name, jobs.single().service.className)
            run.store.updateUrl = releases.url
            // Another maker's key: the package is refused.
            val other = File(folder, "other.p12").path
            // A fresh PKCS12 keystore whose key uses the same "release" alias, so only the key
            // itself differs from the real one.
            tool(jdk("keytool"), "-genkeypair", "-keystore", other, "-storetype", "PKCS12", "-storepass", "another",
                "-alias", "release", "-keyalg", "RSA", "-dname", "CN=Someone else")
            release(folder, other, "another")
            assertEquals("signer", assertThrows(IOException::class.java) { AppUpdate.download(run.app, AppUpdate.newerRelease(run.app)!!) { false } }.message)
            // Rebuilt with the project's release key; the relative keystore path depends on the
            // test's working folder.
            release(folder, "stubs/release.p12", "kartdelta")
            // The signer is now right and only the expected digest is changed, so the download
            // fails on the digest check alone.
            val bad = AppUpdate.newerRelease(run.app)!!.copy(sha256 = "0".repeat(64))
            assertEquals("digest", assertThrows(IOException::class.java) { AppUpdate.download(run.app, bad) { false } }.message)
            run.device.run("tap More")
            // Polls for up to 20 × 200 ms = 4 s while the state is still None, giving the check
            // started by opening More time to finish.
            repeat(20) { if (AppUpdate.state.value is UpdateState.None) Thread.sleep(200) }
            run.device.run("wait 500")
            compose.onNodeWithText("Kart Delta 9.9 is ready").assertExists()
            for (c in listOf("allow", "tap Update now", "wait 2000")) run.device.run(c)
            // The installed package now reports the release's version code.
            assertEquals(999999L, run.app.packageManager.getPackageInfo(run.app.packageName, 0).longVersionCode)
            // `single` fails unless the install left exactly one active notification.
            val notice = run.app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification
            assertEquals("Kart Delta 9.9 is installed", notice.extras.getCharSequence(Notification.EXTRA_TITLE))
            run.device.run("intent MAIN")
            run.device.run("tap More")
            run.device.run("wait 1000")
            // After a relaunch the installed version is no longer older than the release, so no
            // update is offered.
            compose.onNodeWithText("Kart Delta 9.9 is ready").assertDoesNotExist()
        }
        releases.stop()
    }

    @Test
    fun boardDemoShowsAGalleryFrame() {
        AppRun(compose).use { run ->
            run.device.run("intent MAIN boardDemo=3")
            compose.onNodeWithText("1:35 driven").assertExists()
            compose.onNodeWithText("Hold to end").assertExists()
            run.device.run("wait 1000")
            // The board demo switches the app to landscape.
            assertEquals(Configuration.ORIENTATION_LANDSCAPE, run.app.resources.configuration.orientation)
            run.device.run("intent MAIN boardDemo=14") // in the focus corner, the last of the track's zones
            compose.onNodeWithText("FOCUS NOW").assertExists()
        }
    }
}
