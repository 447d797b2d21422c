/*
 * Runs after the app's own package is replaced: it cancels the install prompt UpdateResultReceiver
 * posts under NOTICE, makes sure the shared update channel exists, then posts a notification whose
 * tap launches the app.
 */
package org.braleza.kartdelta.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.braleza.kartdelta.R

/**
 * Receives MY_PACKAGE_REPLACED after the app was updated, drops a pending install prompt and posts
 * a notification that opens the app.
 */
class UpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.cancel(UpdateResultReceiver.NOTICE) // drop a leftover install-pending prompt
        nm.createNotificationChannel(
            NotificationChannel(UpdateResultReceiver.CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Without a launcher intent nothing is posted, though the old prompt has already been
        // cancelled.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        val pending = PendingIntent.getActivity(
            context, 916, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A failed lookup or a null versionName leaves an empty string, so the title simply omits
        // the version.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull().orEmpty()
        val note = Notification.Builder(context, UpdateResultReceiver.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Kart Delta $version is installed")
            .setContentText("Tap to open.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Id 916 differs from NOTICE, so this notification never replaces the install prompt's.
        nm.notify(916, note)
    }
}
