/*
 * Reopens the main screen after a self-update that was started from the UI, and schedules the
 * periodic update check. The relaunch depends on a boolean in the default shared preferences. The
 * work request is built and enqueued on every broadcast, whatever its action.
 */
package com.dortarix.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.dortarix.store.activities.MainActivity
import com.dortarix.store.workers.CheckForUpdatesWorker
import java.util.concurrent.TimeUnit
import timber.log.Timber

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.tag("BootReceiver").v("onReceive: ${intent?.action}")
        // Only the package-replaced broadcast can trigger a relaunch; any other action goes
        // straight to scheduling.
        if (intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED && context != null) {
            val selfUpdateFromUi = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("self_update_started_from_ui", false)
            Timber.tag("BootReceiver").d("onReceive: ${intent?.action}, selfUpdateFromUi=$selfUpdateFromUi")
            if (selfUpdateFromUi) {
                val launchIntent = Intent(context, MainActivity::class.java).apply {
                    // A receiver's context has no activity task, so the new-task flag is needed
                    // for startActivity to succeed here.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(launchIntent)
            }
        }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The check repeats every 12 hours, and the constraint above holds each run until a
        // network connection is available.
        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            CheckForUpdatesWorker::class.java,
            12,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context!!).enqueue(periodicWorkRequest)
    }
}
