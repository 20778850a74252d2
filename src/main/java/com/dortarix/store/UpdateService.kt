/*
 * Runs a background Android service that keeps a first-in, first-out queue of app install tasks,
 * downloads each APK in turn, installs it through the package installer, and reports every step as
 * a State to registered listeners. Clients use the bound Binder, while an UPDATE start intent
 * refreshes the app list, queues the updates it finds and stops the service once the queue drains.
 * At most one task is current: handleDownload takes the head of the queue, finishTask clears it
 * and takes the next, and the cancel paths clear it first so that a late finishTask from a
 * canceled job does nothing. The service listens to itself and turns states into a throttled
 * progress notification, and every listener callback is posted to the main dispatcher.
 */
package com.dortarix.store

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Environment
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.dortarix.store.activities.MainActivity
import com.dortarix.store.data.App
import com.dortarix.store.data.AppRepo
import com.dortarix.store.helpers.AppInstaller
import com.dortarix.store.helpers.Downloader
import com.dortarix.store.helpers.Result
import com.dortarix.store.interfaces.OnStateListener
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class UpdateService : Service(), OnStateListener {

    /**
     * IO scope that owns the download jobs and the update-check coroutine; onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Tasks still waiting; the running task has already been removed from this list and lives in
     * currentTask.
     */
    private val tasks = ArrayList<Task>()
    /**
     * Null means nothing is running, so the next handleDownload may start the queue head;
     * lastState is set once at start (Connecting) and is what late listeners receive.
     */
    private var currentTask: CurrentTask? = null
    /**
     * Elapsed-realtime millis of the last posted notification; 0 means none yet and forces the
     * first post.
     */
    private var lastNotificationUpdate: Long = 0;
    private var started = false;
    private val binder = Binder()

    /**
     * Contract for a host that exposes the app list, the bound Binder and an update badge toggle.
     */
    interface ServiceProvider {
        suspend fun getApps(refresh: Boolean = false, refreshMetadata: Boolean = false): List<App>?
        val service: Binder
        fun updateBadge(hasUpdates: Boolean)
    }

    /**
     * Pairs the running task with its download job and the state replayed to listeners added
     * mid-run.
     */
    data class CurrentTask(val task: Task, val job: Job, val lastState: State)
    /**
     * One queued install, built from the first link of an App.
     */
    class Task(val packageName: String, val title: String, val url: String, val versionCode: Int) {
        val notificationTag: String get() = "download-$packageName"
    }

    sealed class State(val packageName: String, val title: String) {
        class Pending(packageName: String, title: String) : State(packageName, title)
        class Connecting(packageName: String, title: String, url: String) :
            State(packageName, title)

        class Downloading(
            packageName: String,
            title: String,
            url: String,
            read: Long,
            total: Long?
        ) :
            State(packageName, title) {
            /**
             * Truncated integer percent, e.g. read 512 of total 2048 gives 25; an unknown total
             * gives 0.
             */
            val percent = total?.let { (read / it.toFloat() * 100F).toInt() } ?: 0
        }

        class Installing(packageName: String, title: String) : State(packageName, title)
        class Success(packageName: String, title: String) : State(packageName, title)
        class Error(packageName: String, title: String, val message: String) :
            State(packageName, title)
        class Cancel(packageName: String, title: String) : State(packageName, title)
        /**
         * Carries empty package and title because it marks an empty queue, not an app.
         */
        class Finished() : State("", "")

        companion object {
            /**
             * Pending and Connecting share one label; the percentage appears only for Downloading
             * with includePercentage, and a null state yields an empty string.
             */
            fun toString(
                context: Context,
                state: State?,
                includePercentage: Boolean = false
            ): String =
                when (state) {
                    is Pending -> context.getString(R.string.status_pending)
                    is Connecting -> context.getString(R.string.status_pending)
                    is Downloading -> {
                        if (includePercentage) context.getString(
                            R.string.status_downloading_with_percent,
                            state.percent
                        ) else context.getString(R.string.status_downloading)
                    }

                    is Installing -> context.getString(R.string.status_installing)
                    is Success -> context.getString(R.string.status_success)
                    is Error -> context.getString(R.string.status_error)
                    is Cancel -> context.getString(R.string.status_canceled)
                    is Finished -> context.getString(R.string.status_finished)
                    null -> ""
                }
        }
    }

    /**
     * Every client gets the same in-process binder instance.
     */
    override fun onBind(intent: Intent): Binder {
        return binder
    }

    /**
     * In-process binder whose methods forward to the service, so callers must run in the same
     * process.
     */
    inner class Binder : android.os.Binder() {
        suspend fun getApps(refresh: Boolean = false, refreshMetadata: Boolean = false): List<App> =
            this@UpdateService.getApps(refresh, refreshMetadata)

        suspend fun getApp(pkg: String, refresh: Boolean = false): App? =
            this@UpdateService.getApp(pkg, refresh)

        fun addStateListener(onStateListener: OnStateListener) =
            this@UpdateService.addStateListener(onStateListener)

        fun removeStateListener(onStateListener: OnStateListener) =
            this@UpdateService.removeStateListener(onStateListener)

        fun installApp(app: App) {
            // packageName is this service's own package, so this branch marks a self-update;
            // commit writes synchronously, so the flag is stored before the task is queued.
            if (app.packageName == packageName) {
                PreferenceManager.getDefaultSharedPreferences(this@UpdateService).edit()
                    .putBoolean("self_update_started_from_ui", true)
                    .commit()
            }
            this@UpdateService.installApp(app)
        }

        fun uninstallApp(pkg: String) =
            this@UpdateService.uninstallApp(pkg)

        fun cancel(packageName: String) = this@UpdateService.cancel(packageName)

        /**
         * Queued tasks plus the running one, e.g. two waiting and one downloading gives 3.
         */
        val taskCount: Int
            get() = tasks.size + if (currentTask == null) 0 else 1
    }

    private val stateListener = ArrayList<OnStateListener>()
    private suspend fun getApps(
        refresh: Boolean = false,
        refreshMetadata: Boolean = false
    ): List<App> =
        AppRepo.getInstance(this).getApps(refresh, refreshMetadata)

    private suspend fun getApp(pkg: String, refresh: Boolean = false): App? =
        AppRepo.getInstance(this).getApp(pkg, refresh)

    /**
     * Replays each queued task as Pending and the current task's lastState before registering, so
     * a new listener sees the whole queue; replays are posted to Main.
     */
    @Synchronized
    fun addStateListener(onStateListener: OnStateListener) {
        tasks.forEach {
            CoroutineScope(Dispatchers.Main).launch {
                onStateListener.onStateChanged(State.Pending(it.packageName, it.title))
            }
        }
        currentTask?.let { currentTask ->
            CoroutineScope(Dispatchers.Main).launch {
                onStateListener.onStateChanged(currentTask.lastState)
            }
        }
        stateListener.add(onStateListener)
    }

    fun removeStateListener(onStateListener: OnStateListener) {
        stateListener.remove(onStateListener)
    }

    /**
     * Only the UPDATE action does work; the updates-available notification is cleared first
     * because those updates are now being handled.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.tag(TAG).d("onStartCommand: ${intent?.action}")
        if (intent?.action == "com.dortarix.store.UPDATE") {
            NotificationManagerCompat.from(this).cancel(StoreApp.NOTIFICATION_ID_UPDATES_AVAILABLE)
            scope.launch {
                checkForUpdates(true)
                // stay until the queued updates are done, else onDestroy would cancel them
                var current = currentTask
                // currentTask is re-read after each join because finishTask installs the next
                // task's job; the loop ends only when the queue is empty.
                while (current != null) {
                    current.job.join()
                    current = currentTask
                }
                stopSelf()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        super.onCreate()
        // Registering itself makes the notification follow the same state stream as the UI.
        addStateListener(this)
    }

    @Synchronized
    private fun installApp(app: App) {
        // Requires a non-null, non-empty links list; otherwise this throws before anything is
        // queued.
        val task = Task(app.packageName, app.title, app.links?.get(0)!!.link, app.links?.get(0)!!.versionCode)
        tasks.add(task)
        // Starts at once when idle; otherwise the task waits and listeners see it as Pending.
        if (currentTask == null) {
            handleDownload()
        } else {
            emitState(State.Pending(task.packageName, task.title))
        }
    }

    /**
     * Uninstalls bypass the queue and run alongside downloads, reporting states with an empty
     * title.
     */
    private fun uninstallApp(pkg: String) {
        emitState(State.Pending(pkg, ""))
        scope.launch {
            val success = AppInstaller.uninstallViaPackageInstaller(this@UpdateService, pkg)
            if (success) emitState(State.Success(pkg, "")) else emitState(State.Error(pkg, "", "Failed to uninstall"))
        }
    }

    /**
     * Callable from any thread; delivery happens on Main in emission order per listener.
     */
    fun emitState(state: State) {
        CoroutineScope(Dispatchers.Main).launch {
            stateListener.forEach {
                it.onStateChanged(state)
            }
        }
    }

    private suspend fun checkForUpdates(installUpdates: Boolean) {
        // refresh forces the repository to reload before hasUpdate is checked.
        val updates = getApps(refresh = true).filter { it.hasUpdate() }
        Timber.tag(TAG).i("checkForUpdates: found ${updates.size} updates")
        if (updates.isNotEmpty() && installUpdates) {
            val updateSelf = updates.find { it.packageName == packageName }
            if (updateSelf != null) {
                // a pending self-update is installed alone
                Timber.tag(TAG).i("checkForUpdates: running self-update to $updateSelf")
                installApp(updateSelf)
            } else {
                updates.forEach { installApp(it) }
            }
        }
    }

    /**
     * Order matters: queued copies go first, then the running one, and handleDownload then starts
     * the new queue head because currentTask is now null.
     */
    private fun cancel(packageName: String) {
        cancelTasks(packageName)
        cancelCurrentTask(packageName)
        handleDownload()
    }

    @Synchronized
    private fun handleDownload() {
        if (currentTask == null) {
            if (tasks.isNotEmpty()) {
                val task = tasks.removeAt(0)
                if (!started) {
                    started = true;
                }
                val newState = State.Connecting(task.packageName, task.title, task.url)
                emitState(newState)
                // the job starts once it is the current task, so that its end clears this task and no other
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    // e.g. package org.example at versionCode 42 gives
                    // "org.example-42.apk.partial" in the app's external downloads folder.
                    val file = File(
                        getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        "${task.packageName}-${task.versionCode}.apk.partial"
                    )
                    val downloadResult = Downloader.downloadFile(task.url, file) { read, total ->
                        // a canceled download reports no more progress after its Cancel
                        if (isActive) emitState(State.Downloading(task.packageName, task.title, task.url, read, total))
                    }
                    Timber.tag(TAG).d("Download finished with $downloadResult")
                    when (downloadResult) {
                        is Result.Error -> {
                            emitState(
                                State.Error(
                                    task.packageName,
                                    task.title,
                                    downloadResult.exception?.message ?: "Unknown error"
                                )
                            )
                            finishTask(task)
                        }

                        else -> {
                            // Dropping the suffix yields the final name, e.g.
                            // "org.example-42.apk".
                            val tempFile = File(file.path.replace(".partial", ""))
                            file.renameTo(tempFile)

                            emitState(State.Installing(task.packageName, task.title))

                            runCatching {
                                val result =
                                    AppInstaller.installViaPackageInstaller(this@UpdateService, task.packageName, tempFile)

                                // Only STATUS_SUCCESS counts; any other status code is reported as
                                // a number, and the APK is deleted only on success.
                                if (result == PackageInstaller.STATUS_SUCCESS) {
                                    emitState(State.Success(task.packageName, task.title))
                                    if (tempFile.exists()) {
                                        tempFile.delete()
                                    }
                                } else {
                                    emitState(State.Error(task.packageName, task.title, "Failed with $result"))
                                }
                            }.onFailure { e ->
                                emitState(State.Error(task.packageName, task.title, e.message ?: "Unknown error"))
                            }

                            // Reached after success, a failed status or a thrown exception alike,
                            // because runCatching contains installer errors.
                            finishTask(task)
                        }
                    }
                }
                currentTask = CurrentTask(task, job, newState)
                job.start()
                Timber.tag(TAG).d("currentTask set with $newState")
            } else {
                emitState(State.Finished())
                Timber.tag(TAG).d("all tasks done!")
            }
        }
    }

    /** Ends [task] and starts the next one, unless a cancel has already moved on from it. */
    @Synchronized
    private fun finishTask(task: Task) {
        // Task is not a data class, so this compares identity: a new task for the same package
        // never matches an old job.
        if (currentTask?.task == task) {
            currentTask = null
            handleDownload()
        }
    }

    /**
     * The scope is canceled first, then every queued and running task emits Cancel; those
     * emissions use their own Main scope, so they still reach listeners.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        cancelTasks(null)
        cancelCurrentTask(null)
    }

    @Synchronized
    private fun cancelTasks(packageName: String?) {
        tasks.removeAll {
            val remove = packageName == null || it.packageName == packageName
            if (remove) {
                emitState(State.Cancel(it.packageName, it.title))
            }
            remove
        }
    }

    @Synchronized
    private fun cancelCurrentTask(packageName: String?) {
        currentTask?.let { currentTask ->
            if (packageName == null || currentTask.task.packageName == packageName) {
                this.currentTask = null
                emitState(State.Cancel(currentTask.task.packageName, currentTask.task.title))
                currentTask.job.cancel()
            }
        }
    }

    /**
     * Throttles notifications to one per 500 ms, except the very first and Finished; e.g. updates
     * at 0, 200 and 600 ms post at 0 and 600.
     */
    override fun onStateChanged(state: State) {
        val now = SystemClock.elapsedRealtime()
        val diff = now - lastNotificationUpdate
        if (lastNotificationUpdate == 0L || diff >= 500L || state is State.Finished) {
            Timber.tag(TAG).v("onStateChanged after $diff with $state")
            // Tapping opens MainActivity; the immutable flag is required for newer Android
            // targets.
            val pending = PendingIntent.getActivity(
                this,
                1,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Starts as an ongoing, silent, indeterminate bar that the checks below override per
            // state.
            val builder = NotificationCompat.Builder(this, StoreApp.IN_PROGRESS_NOTIFICATION_CHANNEL_ID)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setContentTitle("MaxGo Store")
                .setSmallIcon(R.drawable.ic_store)
                .setContentText("${state.title} - " + State.toString(this, state))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOngoing(true)
                .setProgress(100, 0, true)
            // Download progress becomes determinate, using the 0–100 percent.
            if (state is State.Downloading) builder.setProgress(100, state.percent, false)
            if (state is State.Success) builder.setProgress(0, 0, false)
            // The final notification replaces the text, drops the bar and can be swiped away.
            if (state is State.Finished) {
                builder.setContentText("All updates installed")
                builder.setProgress(0, 0, false)
                builder.setOngoing(false)
            }
            // Without POST_NOTIFICATIONS nothing is posted, but the throttle timestamp below still
            // advances.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                NotificationManagerCompat.from(this).notify(StoreApp.NOTIFICATION_ID_IN_PROGRESS, builder.build())
            }
            lastNotificationUpdate = now
        }
    }

    companion object {
        private const val TAG = "UpdateService"
    }
}
