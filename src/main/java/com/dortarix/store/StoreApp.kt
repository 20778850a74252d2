/*
 * Application class that sets up logging and registers both notification channels when the process
 * starts. Because this runs in onCreate, the channels exist before activities, services or
 * receivers post to them. The companion holds the channel ids and the notification ids used with
 * them.
 */
package com.dortarix.store

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.app.NotificationManagerCompat
import timber.log.Timber

class StoreApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // The DebugTree is planted with no build check, so Timber output goes to logcat in every
        // build.
        Timber.plant(Timber.DebugTree())
        createInProgressNotificationChannel()
        createUpdatesNotificationChannel()
    }

    private fun createInProgressNotificationChannel() {
        val inProgressChannel = NotificationChannel(
            IN_PROGRESS_NOTIFICATION_CHANNEL_ID,
            "Installation",
            NotificationManager.IMPORTANCE_DEFAULT
        )

        // Running this on every start is allowed, because an existing channel with the same id is
        // kept and not duplicated.
        NotificationManagerCompat.from(this).createNotificationChannel(inProgressChannel)
    }

    private fun createUpdatesNotificationChannel() {
        val updatesChannel = NotificationChannel(
            UPDATES_NOTIFICATION_CHANNEL_ID,
            "Check for updates",
            NotificationManager.IMPORTANCE_DEFAULT
        )

        NotificationManagerCompat.from(this).createNotificationChannel(updatesChannel)
    }

    companion object {

        const val IN_PROGRESS_NOTIFICATION_CHANNEL_ID = "in-progress-channel"
        /**
         * The ids 3000 to 3002 are distinct, so the progress, check and updates-available
         * notifications never replace one another.
         */
        const val NOTIFICATION_ID_IN_PROGRESS = 3002
        const val UPDATES_NOTIFICATION_CHANNEL_ID = "check-for-updates-channel"
        const val NOTIFICATION_ID_CHECK_FOR_UPDATES = 3000
        const val NOTIFICATION_ID_UPDATES_AVAILABLE = 3001

    }
}
