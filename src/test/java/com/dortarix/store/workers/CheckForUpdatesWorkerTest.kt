/*
 * Robolectric tests of the update check and the update action. BootReceiver must enqueue one
 * periodic piece of work, tagged with the worker's class name, every 12 hours and only with a
 * network. CheckForUpdatesWorker is run directly by calling doWork, outside WorkManager. The
 * notification it posts is then followed in two ways: its tap intent opens MainActivity on the
 * Updates tab, and its first action intent starts UpdateService. runUpdateAction reports the
 * packages that reach the Installing state, and tearDown clears WorkManagerImpl's delegate before
 * closing the host.
 */
package com.dortarix.store.workers

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.dortarix.store.BootReceiver
import com.dortarix.store.R
import com.dortarix.store.bindStoreService
import com.dortarix.store.StoreApp
import com.dortarix.store.StoreHost
import com.dortarix.store.UpdateService
import com.dortarix.store.activities.MainActivity
import com.dortarix.store.installPackage
import com.dortarix.store.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckForUpdatesWorkerTest {
    private val host = StoreHost()
    /**
     * The NotificationManager is looked up once per test instance from the host's application.
     */
    private val notifications = host.app.getSystemService(NotificationManager::class.java)

    @After
    fun tearDown() {
        // Clears any delegated WorkManager instance so that later tests do not reuse this one.
        WorkManagerImpl.setDelegate(null)
        host.close()
    }

    private fun runWorker() = runBlocking {
        val executor = Executors.newSingleThreadExecutor()
        // The parameters are built by hand: a random id, empty input, no tags, run attempt and
        // generation 0, and a single-thread executor. Both updaters return futures that are never
        // completed.
        val parameters = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() }
        )
        // doWork is called directly, so scheduling and constraints play no part in this run.
        CheckForUpdatesWorker(host.app, parameters).doWork()
    }

    /** Starts UpdateService with the notification's Update action, no one bound: the packages that it installs. */
    private fun runUpdateAction(action: Intent): List<String> {
        val states = mutableListOf<String>()
        val controller = Robolectric.buildService(UpdateService::class.java, action).create()
        // Each state change is recorded as "package StateClassName" so the states can be filtered
        // by suffix afterwards.
        controller.get().addStateListener { states += it.packageName + " " + it.javaClass.simpleName }
        controller.startCommand(0, 1)
        // The service stops itself once its work is done, so that stop is what the test waits for.
        waitUntil("the check") { shadowOf(controller.get()).isStoppedBySelf }
        controller.destroy() // as Android does once the service stops itself
        // Idling the main looper runs any tasks still posted after destroy, so late state changes
        // are recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // Only Installing states are kept, each mapped to its package in the order it arrived.
        return states.filter { it.endsWith(" Installing") }.map { it.substringBefore(" ") }
    }

    @Test
    fun bootEnqueuesTheCheckEvery12HoursWithANetwork() {
        // The androidx startup provider runs under the app's authority before the receiver, as it
        // would at app start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dortarix.store.androidx-startup")
        BootReceiver().onReceive(host.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val work = WorkManager.getInstance(host.app).getWorkInfosByTag(CheckForUpdatesWorker::class.java.name).get()
        assertEquals(1, work.size)
        val specs = WorkManagerImpl.getInstance(host.app).workDatabase.workSpecDao()
        // The WorkSpec is read on another thread because Room rejects queries on the main thread
        // by default.
        val spec = Executors.newSingleThreadExecutor().submit<WorkSpec> { specs.getWorkSpec(work[0].id.toString()) }.get()
        assertEquals(TimeUnit.HOURS.toMillis(12), spec.intervalDuration)
        assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
    }

    @Test
    fun theCheckPostsTheUpdatesAndItsActionInstallsThem() {
        // com.example.a goes from 2 to 3 and com.example.c from 3 to 4, while com.example.b is
        // already current. That gives "2 app updates", installed as a then c.
        host.writeCatalogue(Triple("com.example.a", 3, true), Triple("com.example.b", 2, true), Triple("com.example.c", 4, true))
        installPackage("com.example.a", 2)
        installPackage("com.example.b", 2)
        installPackage("com.example.c", 3)
        runWorker()
        val notification = shadowOf(notifications).getNotification(StoreApp.NOTIFICATION_ID_UPDATES_AVAILABLE)
        assertEquals("2 app updates", shadowOf(notification).contentTitle)
        assertEquals("Check for updates", notifications.getNotificationChannel(notification.channelId).name)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("updates", tap.getStringExtra("tab"))
        // The service is bound before MainActivity is built from the tap intent.
        bindStoreService()
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        waitUntil("the Updates tab") { tabs.selectedItemId == R.id.navigation_updates }
        val update = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals("com.dortarix.store.UPDATE", update.action)
        assertEquals(listOf("com.example.a", "com.example.c"), runUpdateAction(update))
    }

    @Test
    fun theStoresOwnUpdateIsInstalledAlone() {
        host.writeCatalogue(Triple("com.example.a", 3, true), Triple("com.dortarix.store", 527104, true))
        installPackage("com.example.a", 2)
        // com.example.a also has a newer version, yet only the store's own package reaches
        // Installing. The intent is built directly rather than taken from a notification.
        assertEquals(listOf("com.dortarix.store"), runUpdateAction(Intent("com.dortarix.store.UPDATE")))
    }

    @Test
    fun noUpdatesPostNoNotification() {
        host.writeCatalogue(Triple("com.example.b", 2, true))
        // The installed version equals the catalogue's, so the worker finds nothing to post.
        installPackage("com.example.b", 2)
        runWorker()
        assertNull(shadowOf(notifications).getNotification(StoreApp.NOTIFICATION_ID_UPDATES_AVAILABLE))
    }
}
