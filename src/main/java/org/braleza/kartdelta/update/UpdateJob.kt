package org.braleza.kartdelta.update

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import kotlin.concurrent.thread

/**
 * Periodic background update: while the device is idle, checks for a newer release, downloads it
 * and hands it to the installer unless the job was stopped in the meantime.
 */
class UpdateJob : JobService() {

    /**
     * Written by onStopJob on the main thread and read by the worker thread, so it must stay
     * volatile.
     */
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        // Cleared at each start so that a stop from an earlier run does not cancel this one.
        stopped = false
        thread(name = "kart-update-job") {
            try {
                if (AppUpdate.available() && !AppUpdate.sessionBusy(this)) {
                    val release = AppUpdate.newerRelease(this)
                    if (release != null) {
                        // the download aborts once the job is stopped or a driving session is active
                        val apk = AppUpdate.download(this, release) {
                            stopped || AppUpdate.sessionBusy(this)
                        }
                        // Checked again after the download, because the job may have been stopped
                        // while it ran.
                        if (!stopped) AppUpdate.install(this, release, apk, false)
                    }
                }
            } catch (e: Exception) {
                Log.w(AppUpdate.TAG, "Idle update check failed", e)
            }
            // False asks for no retry; the periodic schedule brings the next run.
            jobFinished(params, false)
        }
        // True means the work goes on in the thread until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        // No reschedule on stop; the next periodic run tries again.
        return false
    }

    companion object {
        private const val ID = 7102

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            // keep an already pending job instead of scheduling it again
            if (scheduler.getPendingJob(ID) != null) return
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, one run every six hours.
            val job = JobInfo.Builder(ID, ComponentName(context, UpdateJob::class.java))
                .setPeriodic(6 * 60 * 60 * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresDeviceIdle(true)
                .setRequiresBatteryNotLow(true)
                .setPersisted(true)
                .build()
            scheduler.schedule(job)
        }
    }
}
