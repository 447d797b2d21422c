package org.braleza.kartdelta.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.IntentCompat
import org.braleza.kartdelta.R

/**
 * Receives the outcome of handing the APK to PackageInstaller. When the installer needs the user's
 * confirmation, its prompt is started directly while the app is visible, otherwise it is offered
 * through a notification.
 */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(AppUpdate.TAG, "Install status $status $message")
        // Only a pending user action goes on to show a prompt; other outcomes end here.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // A failed install the user asked for is reported, and the update is checked again.
            if (status != PackageInstaller.STATUS_SUCCESS && intent.getBooleanExtra("userAsked", false)) {
                AppUpdate.state.value = UpdateState.Failed("Android didn't install the update. Try again.", null)
                AppUpdate.check(context)
            }
            return
        }
        // Without the installer's intent there is nothing to show, so the status is dropped.
        val prompt = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
            ?: return
        // Needed to start an activity from a receiver context, which has no task of its own.
        prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the app is on screen, try to start the installer prompt right away; otherwise, or if
        // that fails, fall back to the notification.
        if (AppUpdate.appVisible && runCatching { context.startActivity(prompt) }.isSuccess) return
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Tapping the notification opens the installer prompt.
        val open = PendingIntent.getActivity(
            context, NOTICE, prompt,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Kart Delta ${intent.getStringExtra("version").orEmpty()} is ready")
            .setContentText("Tap to install the update.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        nm.notify(NOTICE, note)
    }

    internal companion object {
        const val CHANNEL = "app-updates"
        /**
         * Also the id that UpdatedReceiver cancels after an update, and CHANNEL must match its
         * channel id.
         */
        const val NOTICE = 915
    }
}
