/*
 * Runs as a WorkManager coroutine worker that loads the app list from AppRepo, keeps only entries
 * reporting an update, and posts one notification when any remain. getForegroundInfo supplies an
 * ongoing progress notification for when WorkManager runs the check in the foreground. The update
 * notification opens MainActivity on the updates tab when tapped and carries an action that starts
 * UpdateService.
 */
package com.dortarix.store.workers

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.dortarix.store.R
import com.dortarix.store.StoreApp
import com.dortarix.store.UpdateService
import com.dortarix.store.activities.MainActivity
import com.dortarix.store.data.AppRepo

class CheckForUpdatesWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * WorkManager asks for this when the work must run in the foreground, for example as expedited
     * work on older Android versions.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return ForegroundInfo(
            StoreApp.NOTIFICATION_ID_CHECK_FOR_UPDATES,
            createForegroundNotification()
        )
    }
    override suspend fun doWork(): Result {
        val repo = AppRepo.getInstance(appContext)

        // Display notification only if there are updates, otherwise don't bother displaying anything
        val updatableApps = repo.getApps(true,
                true
        )
            .filter { it.hasUpdate() }

        // With no updatable apps nothing is posted, so any earlier updates notification is left as
        // it was.
        if (updatableApps.isNotEmpty()) {
            val tapIntent = Intent(appContext, MainActivity::class.java)
                .apply {
                    putExtra("tab", "updates")
                }
            // Request codes 1 and 2 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing one with the same code.
            val tapPendingIntent = PendingIntent.getActivity(appContext,
                1,
                tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val updateIntent = Intent(appContext, UpdateService::class.java).apply {
                action = "com.dortarix.store.UPDATE"
            }
            val updatePendingIntent = PendingIntent.getService(
                appContext,
                2,
                updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(appContext, StoreApp.UPDATES_NOTIFICATION_CHANNEL_ID)
                .setSilent(true)
                .setContentTitle("${updatableApps.size} app updates")
                .setSmallIcon(R.drawable.ic_store)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tapPendingIntent)
                .addAction(0, "Update", updatePendingIntent)
                .setAutoCancel(true)
                .build()
            // A fixed ID means each run replaces the previous updates notification instead of
            // adding another.
            NotificationManagerCompat.from(appContext).notify(
                StoreApp.NOTIFICATION_ID_UPDATES_AVAILABLE,
                notification
            )
        }

        // Success is returned whether or not anything was posted.
        return Result.success()
    }

    /**
     * Ongoing, so the user cannot swipe it away while the check runs.
     */
    private fun createForegroundNotification(): Notification {
        return NotificationCompat.Builder(appContext, StoreApp.UPDATES_NOTIFICATION_CHANNEL_ID)
            .setSilent(true)
            .setContentTitle("MaxGo Store")
            .setContentText("Checking for updates...")
            .setSmallIcon(R.drawable.ic_store)
            .setOngoing(true)
            .build()
    }
}
