/*
 * Checks that VoiceCallouts speaks the qualifying call, and then the red flag call when the board
 * turns paused. It does this in English and in Portuguese, comparing against CalloutPhrases(false)
 * for the first and CalloutPhrases(true) for the second.
 */
package org.braleza.kartdelta.session

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceCalloutsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun board(paused: Boolean) =
        RoomBoard("live", "race", 2, 3, null, null, null, 600_000, false, false, null, true, 0, paused = paused)

    @Test
    fun phasesAndBoardChangesAreSpokenInTheChosenLanguage() {
        val spoken = listOf("en", "pt").map { language ->
            val voice = VoiceCallouts(context, language)
            // The phone's speech engine says it is ready; Robolectric's does not call back.
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            voice.onPhase("qualy", board(false))
            voice.onBoard(board(false)) // the first board only records the clock's state
            // The change from running to paused is what brings the red flag call.
            voice.onBoard(board(true))
            tts.spokenTextList
        }
        assertEquals(listOf(CalloutPhrases(false).qualifying(), CalloutPhrases(false).redFlag()), spoken[0])
        assertEquals(listOf(CalloutPhrases(true).qualifying(), CalloutPhrases(true).redFlag()), spoken[1])
    }
}
