/*
 * Checks the app's entry points under Robolectric: the home shell's tabs, back from a pushed
 * screen, a league App Link, and that each Screen survives encoding and decoding unchanged.
 */
package org.braleza.kartdelta

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.braleza.kartdelta.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start: the home shell, its tabs, the back stack and App Links. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsOnTheHomeShellWithTheBuiltInTrack() {
        AppRun(compose).use { run ->
            compose.onNodeWithText("Start a session").assertExists()
            run.device.run("tap Tracks")
            // substring = true matches the track name inside a longer text.
            compose.onNodeWithText("KNO Itupetro", substring = true).assertExists()
            run.device.run("tap Sessions")
            compose.onNodeWithText("No sessions yet.").assertExists()
            run.device.run("tap More")
            compose.onNodeWithText("Make a backup").assertExists()
        }
    }

    @Test
    fun backFromAPushedScreenReturnsHome() {
        AppRun(compose).use { run ->
            run.device.run("tap More")
            run.device.run("tap GPS probe")
            // The More tab's content is gone while the probe screen is pushed, and back brings it
            // back.
            compose.onNodeWithText("Make a backup").assertDoesNotExist()
            run.device.run("back")
            compose.onNodeWithText("Make a backup").assertExists()
        }
    }

    @Test
    fun leagueLinkOpensLeaguesWithItsCode() {
        AppRun(compose).use { run ->
            run.store.driverName = "Ana"
            // The link carries the code in lower case, and the screen is expected to show it in
            // upper case.
            run.device.run("intent VIEW data=https://racelink.example/lj/abc234")
            compose.onNodeWithText("ABC234", substring = true).assertExists()
        }
    }

    @Test
    fun screensRoundTripThroughTheirEncoding() {
        val screens = listOf(Screen.Home, Screen.Probe, Screen.Start(null), Screen.Start("kno"),
            Screen.Editor(null, "s1"), Screen.Review("s1"), Screen.Leagues(null), Screen.League("ABC234"),
            Screen.RoomCreate("ABC234"), Screen.RoomJoin(null), Screen.Room("ABC234"), Screen.RoomResults("ABC234"),
            Screen.Leaderboard("kno"), Screen.Director("ABC234", "abcdefgh2345"))
        // Each screen must decode to a screen equal to itself; the list covers both null and
        // non-null arguments.
        assertEquals(screens, screens.map { Screen.decode(it.encode()) })
        // A review with an empty id must decode to null, not to a Review screen.
        assertEquals(null, Screen.decode("review:"))
    }
}
