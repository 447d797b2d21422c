/*
 * Shows one update card chosen by the current value of the shared AppUpdate.state flow, so the
 * card changes whenever that value changes. Each time the screen resumes it asks AppUpdate to
 * check for a release. The buttons either start the update or open the Android permission screen.
 * The states cover an offer, a permission request, progress and failure, and None draws nothing.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import org.braleza.kartdelta.update.AppUpdate
import org.braleza.kartdelta.update.UpdateState

/**
 * In-app updates. The app checks for a newer release whenever it comes to the front, then shows
 * a card you tap to update.
 */
@Composable
fun UpdateBanner() {
    val context = LocalContext.current
    // Collecting the flow with delegation means each new state triggers a recomposition that
    // re-runs the when below.
    val state by AppUpdate.state.collectAsState()

    // Check for a newer release when the screen appears and whenever the app returns to the front.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { AppUpdate.check(context) }

    val card = Modifier
        .fillMaxWidth()
        .background(Kd.paper)
        .border(1.5.dp, Kd.blueFlag)
        .padding(14.dp)

    // Binding state to s lets Kotlin smart-cast it inside each branch, which a delegated property
    // does not allow, so s.release and s.text can be read.
    when (val s = state) {
        UpdateState.None -> Unit

        is UpdateState.Available -> Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Kart Delta ${s.release.versionName} is ready", style = headingStyle)
            Text("Takes about a minute. Your tracks, laps and sessions stay.", style = bodyStyle)
            PrimaryButton("Update now", Modifier.fillMaxWidth()) { AppUpdate.start(context, s.release) }
        }

        is UpdateState.NeedsPermission -> Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Allow updates once", style = headingStyle)
            Text(
                "Android asks you to allow Kart Delta to install apps. Turn on " +
                    "\"Allow from this source\", then come back and press Update now.",
                style = bodyStyle,
            )
            PrimaryButton("Open Android settings", Modifier.fillMaxWidth()) {
                context.startActivity(AppUpdate.permissionIntent(context))
                // The state goes back to Available with the same release, so after returning from
                // settings the user sees Update now rather than this permission card.
                AppUpdate.state.value = UpdateState.Available(s.release)
            }
        }

        is UpdateState.Working -> Column(card) {
            // Working offers no button; the card only shows the progress text from the state.
            Text(s.text, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
        }

        is UpdateState.Failed -> Column(card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(s.text, style = bodyStyle)
            val release = s.release
            // Failed may carry no release, and then only the message is shown, with no way to
            // retry.
            if (release != null) {
                SecondaryButton("Try again", Modifier.fillMaxWidth()) { AppUpdate.start(context, release) }
            }
        }
    }
}
