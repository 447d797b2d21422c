/*
 * Drives the app through whole account, league, driver-profile, settings and GPS-probe flows under
 * Robolectric, with native graphics so that Compose renders. Each test opens an AppRun, which use
 * closes, and feeds it scripted device commands through go. Results are checked on screen with the
 * compose rule. Where the server side matters, they are also checked through a second KdApi client
 * whose Store sits on another device, pointed at the same stub server. The last test skips the UI
 * and feeds fixes straight to GpsMonitor to pin its status thresholds.
 */
package org.braleza.kartdelta

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.gps.GpsMonitor
import org.braleza.kartdelta.gps.GpsState
import org.braleza.kartdelta.session.ApiException
import org.braleza.kartdelta.session.DriverStore
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.session.otherDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Leagues (14), the account (16), the driver profile (17), settings (18) and the GPS probe (19). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * An empty rule: it sets no content itself and finds nodes in whatever AppRun puts on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs the commands in order through device.run, so each test reads as one script.
     */
    private fun AppRun.go(vararg commands: String) = commands.forEach(device::run)

    @Test
    fun aLeagueJoinedByCodeWithAClassAndLeft() {
        AppRun(compose).use { run ->
            run.store.driverName = "Ana"
            // A second driver on another device, using the same stub server, so league changes
            // made in Ana's app can be read back from outside that app.
            val bia = KdApi(Store(otherDevice(run.app, "bia")).apply { serverUrl = run.stubs.serverUrl })
            bia.ensureRegistered("Bia")
            val code = bia.createLeague("Winter", "Bia", listOf("Rookie", "Senior")).code
            run.go("tap More", "tap Leagues", "wait 1000", "type 0=$code", "tap Find", "wait 1000", "tap Senior",
                "tap Join league", "wait 1000")
            // The class tapped in the app must be the one the server holds for Ana.
            assertEquals("Senior", bia.league(code).roster.first { it.name == "Ana" }.cls)
            compose.onNodeWithText("Standings").assertExists()
            run.go("tap Leave", "wait 1000")
            // Leaving removes only Ana. Bia owns the league, and the room service refuses to let
            // an owner leave.
            assertEquals(listOf("Bia"), bia.league(code).roster.map { it.name })
        }
    }

    @Test
    fun registerMakeAnAccountRedeemAndDelete() {
        AppRun(compose, proCode = "KARTDELTA-PRO").use { run ->
            run.go("tap More", "tap Account", "type 0=Ana", "tap Register this phone", "wait 1000",
                "type 1=ana@example.org", "type 2=secret-1", "tap Create account", "wait 1000")
            compose.onNodeWithText("Logged in as ana@example.org.").assertExists()
            // Logging in from a new device with the same email and password shows the account
            // exists on the server, not only in this app.
            val other = KdApi(Store(otherDevice(run.app, "other")).apply { serverUrl = run.stubs.serverUrl })
            assertEquals("Ana", other.logIn("ana@example.org", "secret-1").name)
            run.go("type 3=NOPE", "tap Redeem", "wait 1000")
            compose.onNodeWithText("That code isn't valid.").assertExists()
            // After NOPE is refused, the code given as proCode is accepted and turns pro on in the
            // app's Store.
            run.go("type 3=KARTDELTA-PRO", "tap Redeem", "wait 1000")
            assertTrue(run.store.isPro)
            run.go("tap Get a web code", "wait 1000")
            // The web code is random, so every text in the unmerged tree is collected and matched
            // by shape: three characters, a space and three more, each from A to Z or 2 to 9. The
            // collected list is also the failure message.
            val texts = compose.onAllNodes(hasText("", substring = true), true).fetchSemanticsNodes()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            assertTrue(texts.toString(), texts.any { Regex("[A-Z2-9]{3} [A-Z2-9]{3}").matches(it) })
            run.go("tap Delete my data", "tap Yes, delete", "wait 1000")
            // Deleting clears the registration, and the account screen then offers to register
            // again.
            assertFalse(KdApi(run.store).registered)
            compose.onNodeWithText("Register this phone").assertExists()
        }
    }

    @Test
    fun blankNameOrEmailIsRefused() {
        AppRun(compose).use { run ->
            run.go("tap More", "tap Account", "tap Log in")
            // Both prompts must show: one for the empty email and password, and one for the name
            // that was never set.
            compose.onNodeWithText("Type your email and password.").assertExists()
            compose.onNodeWithText("Set your name first.").assertExists()
            run.go("tap Register this phone", "wait 500")
            // With no name set, tapping Register must not register the device.
            assertFalse(KdApi(run.store).registered)
        }
    }

    @Test
    fun aRejectedIdentityClearsTheDevice() {
        AppRun(compose).use { run ->
            val store = Store(otherDevice(run.app, "gone")).apply { serverUrl = run.stubs.serverUrl }
            // The server never issued this id and secret, so me() is answered with 401.
            store.deviceId = "nobody"; store.deviceSecret = "nothing"
            val status = runCatching { KdApi(store).me() }.exceptionOrNull() as ApiException
            assertEquals(401, status.status)
            // The 401 must also clear the device's registration in its Store.
            assertFalse(KdApi(store).registered)
        }
    }

    @Test
    fun theDriverProfileAndPhotoAreKept() {
        AppRun(compose).use { run ->
            val png = File(run.app.cacheDir, "me.png")
            // A 40 by 40 PNG written to the cache gives the photo picker a real file to pick.
            png.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            run.go("tap More", "tap Driver profile", "type 0=Ana", "type 1=O+", "type 2=72", "type 3=Rui", "type 4=555 0101",
                "tap KNO Itupetro", "tap Pick a photo", "pick ${png.path}", "wait 1000")
            compose.onNodeWithText("Remove photo").assertExists()
            run.go("tap Save")
            val p = DriverStore.profile(run.app)
            assertEquals(listOf("O+", "72", "Rui", "555 0101", "kno-itupetro-2026-11"),
                listOf(p.bloodType, p.weightKg.toString(), p.emergencyName, p.emergencyPhone, p.favoriteTrackId))
            // The name typed on the profile must be the same driverName that the account uses.
            assertEquals("Ana", run.store.driverName)
            assertTrue(DriverStore.photoFile(run.app).exists())
        }
    }

    @Test
    fun settingsAreKeptAcrossARestart() {
        // The first run changes each of the six settings once. The second run, a new AppRun, must
        // read the changed values from the Store.
        AppRun(compose).use { run ->
            run.go("tap More", "tap Settings", "tap Voice callouts", "tap Português", "tap Use the volume buttons",
                "tap Flag the lap", "tap Focus corner", "tap Pocket mode")
        }
        AppRun(compose).use { run ->
            val s = run.store
            assertEquals(listOf(false, "pt", false, "flag", false, true),
                listOf(s.voiceCallouts, s.voiceLanguage, s.volumeButtons, s.volumeUp, s.boardFocus, s.pocketMode))
            run.go("tap More", "tap Settings")
            compose.onNodeWithText("Settings").assertExists()
        }
    }

    @Test
    fun theProbeReadsFixesIntoAStatus() {
        AppRun(compose).use { run ->
            run.go("allow", "tap More", "tap GPS probe")
            // Four fixes a second apart bring Ready. The later four-second wait with no fixes is
            // past the 3000 ms that theProbesThresholds still counts as Ready, so the status falls
            // to Searching.
            for (i in 0 until 4) run.go("fix -23.5 -46.6 5 3", "wait 1000")
            compose.onNodeWithText("Ready").assertExists()
            run.go("wait 4000")
            compose.onNodeWithText("Searching").assertExists()
        }
    }

    @Test
    fun theProbesThresholds() {
        // Adds five fixes everyMs apart with the given accuracy, timed in nanoseconds (ms ×
        // 1,000,000), then asks for the state ageMs after the last fix. For example, status(8.0,
        // 1000, 3000) puts fixes at 0 to 4 s and asks at 7 s.
        fun status(accuracy: Double?, everyMs: Long, ageMs: Long): GpsState {
            val m = GpsMonitor()
            for (i in 0..4) m.add(RawFix(i * everyMs * 1_000_000, 0, 0.0, 0.0, null, null, accuracy, 9))
            return m.stats(4 * everyMs * 1_000_000 + ageMs * 1_000_000).state
        }
        // Each check sits on one edge. An accuracy of 8.0 m with the last fix 3000 ms old is still
        // Ready, and 1 ms older is Searching. An accuracy of 8.1 m, fixes 1300 ms apart, or a fix
        // with no accuracy is Weak.
        assertEquals(GpsState.READY, status(8.0, 1000, 3000))
        assertEquals(GpsState.SEARCHING, status(3.0, 1000, 3001))
        assertEquals(GpsState.WEAK, status(8.1, 1000, 0))
        assertEquals(GpsState.WEAK, status(3.0, 1300, 0))
        assertEquals(GpsState.WEAK, status(null, 1000, 0))
    }
}
