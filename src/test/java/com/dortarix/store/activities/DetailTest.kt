/*
 * Tests the app detail screen and the update service's install queue against a catalogue served by
 * StoreHost. InstallerSession holds each committed install until the test answers it. start binds
 * the service, records every reported state as the package plus the state's class name, and opens
 * MainActivity. openDetail waits for an app's row, clicks it, and builds the DetailActivity from
 * the intent the row started. The tests compare the visible buttons, texts, recorded states and
 * task count with the outcome of install, update, uninstall, cancel and download failures.
 */
package com.dortarix.store.activities

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortarix.store.InstallerSession
import com.dortarix.store.R
import com.dortarix.store.StoreApp
import com.dortarix.store.StoreHost
import com.dortarix.store.UpdateService
import com.dortarix.store.bindStoreService
import com.dortarix.store.data.AppRepo
import com.dortarix.store.helpers.Downloader
import com.dortarix.store.helpers.Result
import com.dortarix.store.installPackage
import com.dortarix.store.ui.ExpandableTextView
import com.dortarix.store.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class])
class DetailTest {
    /**
     * A new host for each test. Its constructor writes an empty catalogue, starts the server,
     * clears the committed sessions and resets the repository singleton. tearDown stops the server
     * and deletes the catalogue.
     */
    private val host = StoreHost()
    /**
     * Entries are added in the order the binder reports them, so tests can check order with take
     * or filter as well as membership.
     */
    private val states = mutableListOf<String>()
    private lateinit var service: UpdateService
    private lateinit var binder: UpdateService.Binder
    private lateinit var main: MainActivity

    @After
    fun tearDown() = host.close()

    private fun start() {
        service = bindStoreService()
        // This binder comes from the same service object that was registered for bindService, so
        // its listener sees that service's states.
        binder = service.onBind(Intent())
        binder.addStateListener { states += it.packageName + " " + it.javaClass.simpleName }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun row(pkg: String): View? {
        // Returns null while the list is not inflated yet. Rows are matched by the Title prefix
        // that writeCatalogue gives each app. Only attached children are searched, so a row that
        // is not laid out is not found.
        val list = main.findViewById<RecyclerView>(R.id.appList) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title).text == "Title $pkg" }
    }

    private fun openDetail(pkg: String): DetailActivity {
        waitUntil("the row of $pkg") { row(pkg) != null }
        row(pkg)!!.performClick()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The version text holds a newline once both the package line and the version line are
        // filled in, which marks the detail as loaded.
        waitUntil("the detail of $pkg") { detail.text(R.id.version).contains("\n") }
        return detail
    }

    private fun DetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Keeps the labels of the visible buttons in this fixed order, so a state can be compared as a
     * list such as Update, Uninstall.
     */
    private fun DetailActivity.buttons() = listOf(
        R.id.buttonInstall to "Install", R.id.buttonUpdate to "Update", R.id.buttonOpen to "Open",
        R.id.buttonUninstall to "Uninstall", R.id.buttonWorking to "Working"
    ).filter { findViewById<View>(it.first).visibility == View.VISIBLE }.map { it.second }

    /**
     * toString on a null text gives the string null, so a missing dialog shows up in the assertion
     * message instead of throwing.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun detailShowsTheAppWithTheButtonsThatFitItsState() {
        // a is not installed, b is installed at the offered version, and c is installed one
        // version behind. This covers the Install, Open and Update cases.
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.example.b", 2, true), Triple("com.example.c", 3, true))
        installPackage("com.example.b", 2)
        installPackage("com.example.c", 2)
        start()
        val a = openDetail("com.example.a")
        assertEquals("Title com.example.a", a.text(R.id.title))
        assertEquals("com.example.a\nv2", a.text(R.id.version))
        assertEquals(listOf("Install"), a.buttons())
        val b = openDetail("com.example.b")
        assertEquals("com.example.b\nv2", b.text(R.id.version))
        assertEquals(listOf("Open", "Uninstall"), b.buttons())
        val c = openDetail("com.example.c")
        // An outdated install shows the installed version, then > and the offered version, here v2
        // > v3.
        assertEquals("com.example.c\nv2 > v3", c.text(R.id.version))
        assertEquals(listOf("Update", "Uninstall"), c.buttons())

        val changes = c.findViewById<ExpandableTextView>(R.id.changes)
        val content = changes.findViewById<TextView>(R.id.textContent)
        assertEquals(View.VISIBLE, changes.visibility)
        assertEquals("Changes com.example.c", content.text.toString().trim())
        assertEquals("Content com.example.c", c.findViewById<View>(R.id.description).findViewById<TextView>(R.id.textContent).text.toString().trim())
        // Ten lines exceed the collapsed limit. The text starts at 5 max lines, a header tap
        // expands it to all 10, and a second tap collapses it again. The looper is idled 300 ms
        // after each step so the change has settled.
        changes.setContent((1..10).joinToString("\n"))
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(5, content.maxLines)
        changes.findViewById<View>(R.id.header).performClick()
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(10, content.maxLines)
        changes.findViewById<View>(R.id.header).performClick()
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(5, content.maxLines)
    }

    @Test
    fun installDownloadsTheApkInstallsItAndReloadsTheDetail() {
        host.writeCatalogue(Triple("com.example.a", 2, true))
        // Notification permission is granted so the in-progress notification is posted and its
        // channel can be checked below.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        val detail = openDetail("com.example.a")
        detail.findViewById<View>(R.id.buttonInstall).performClick()
        waitUntil("Installing") { "com.example.a Installing" in states }
        // The first two states must be Connecting and then Downloading, before Installing is
        // reported.
        assertEquals(listOf("com.example.a Connecting", "com.example.a Downloading"), states.take(2))
        assertEquals(listOf("Working"), detail.buttons())
        assertEquals(detail.getString(R.string.status_installing), detail.text(R.id.buttonWorking))
        assertEquals(detail.getString(R.string.status_installing), row("com.example.a")!!.findViewById<TextView>(R.id.status).text)
        val notifications = host.app.getSystemService(NotificationManager::class.java)
        assertEquals(StoreApp.IN_PROGRESS_NOTIFICATION_CHANNEL_ID, shadowOf(notifications).getNotification(StoreApp.NOTIFICATION_ID_IN_PROGRESS).channelId)
        assertEquals("Installation", notifications.getNotificationChannel(StoreApp.IN_PROGRESS_NOTIFICATION_CHANNEL_ID).name)

        // The package is added before the success answer, so the reloaded detail finds it
        // installed and offers Open and Uninstall.
        installPackage("com.example.a", 2)
        InstallerSession.answer(PackageInstaller.STATUS_SUCCESS)
        waitUntil("the reloaded detail") { detail.buttons() == listOf("Open", "Uninstall") }
        assertTrue("com.example.a Success" in states)
    }

    @Test
    fun downloadingShowsItsPercentOnTheDetailButton() {
        host.writeCatalogue(Triple("com.example.a", 2, true))
        start()
        val detail = openDetail("com.example.a")
        // A Downloading state is fed in directly. With 50 of 200 bytes read, the working button
        // shows 25 percent.
        detail.onStateChanged(UpdateService.State.Downloading("com.example.a", "A", "", 50, 200))
        assertEquals("Downloading 25%", detail.text(R.id.buttonWorking))
    }

    @Test
    fun aSecondAppWaitsAsPendingAndFollows() {
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.example.b", 2, true))
        start()
        // Both apps are queued at once. a starts connecting while b waits as Pending, and
        // taskCount counts both.
        val apps = runBlocking { binder.getApps() }
        apps.forEach { binder.installApp(it) }
        waitUntil("a installing") { "com.example.a Installing" in states }
        assertEquals(listOf("com.example.a Connecting", "com.example.b Pending"), states.take(2))
        assertEquals(2, binder.taskCount)
        InstallerSession.answer(PackageInstaller.STATUS_SUCCESS)
        waitUntil("b installing") { "com.example.b Installing" in states }
        // A failed answer for b ends its task with an Error state and empties the queue.
        InstallerSession.answer(PackageInstaller.STATUS_FAILURE)
        waitUntil("b failed") { "com.example.b Error" in states }
        assertEquals(0, binder.taskCount)
    }

    @Test
    fun aFailedDownloadEndsInErrorAndTheDetailShowsItsMessage() {
        // The link lambda gives bad an unparseable link and gone a file path with no file behind
        // it. a keeps its own file, which writeCatalogue wrote.
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.example.bad", 2, true), Triple("com.example.gone", 2, true)) { pkg, _ ->
            mapOf("com.example.bad" to "not a link", "com.example.gone" to host.url.substringBefore("wp-json") + "files/gone.apk")[pkg]
        }
        start()
        val detail = openDetail("com.example.a")
        binder.installApp(runBlocking { AppRepo.getInstance(host.app).getApps(false, false) }.first { it.packageName == "com.example.gone" })
        waitUntil("the missing file's error") { "com.example.gone Error" in states }
        // With the server stopped, clicking Install fails to connect, and the error dialog's
        // message must contain the connection error.
        host.stopServer()
        detail.findViewById<View>(R.id.buttonInstall).performClick()
        waitUntil("the error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogMessage(), dialogMessage().contains("Failed to connect"))

        binder.installApp(runBlocking { AppRepo.getInstance(host.app).getApps(false, false) }.first { it.packageName == "com.example.bad" })
        waitUntil("the bad link's error") { "com.example.bad Error" in states }
    }

    @Test
    fun aBrokenDownloadIsResumedWithARangeRequestAndAFailedOneIsAnError() {
        host.writeCatalogue(Triple("com.example.a", 2, true))
        val apk = File(host.catalogue, "com.example.a-2.apk")
        // A partial file holding the first 1000 bytes of the APK, so the download resumes with a
        // range request instead of starting over.
        val target = File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.apk.partial")
        target.writeBytes(apk.readBytes().copyOf(1000))
        val progress = mutableListOf<Long>()
        val link = host.url.substringBefore("wp-json") + "files/${apk.name}"
        val result = runBlocking { Downloader.downloadFile(link, target) { read, _ -> progress += read } }
        assertEquals(Result.Success(true), result)
        // Progress starts at 1000 or more because the reported read count includes the bytes
        // already on disk.
        assertTrue(progress.first() >= 1000)
        assertTrue(apk.readBytes().contentEquals(target.readBytes()))
        // already complete: the server refuses the range, and the file stays as it is
        assertEquals(Result.Success(true), runBlocking { Downloader.downloadFile(link, target) { _, _ -> } })
        assertTrue(apk.readBytes().contentEquals(target.readBytes()))
        val missing = File(target.parentFile, "gone.apk.partial")
        // A missing file gives an error and leaves no partial file behind. A target in a folder
        // that does not exist must fail within five seconds instead of hanging.
        assertTrue(runBlocking { Downloader.downloadFile(link.replace(apk.name, "gone.apk"), missing) { _, _ -> } } is Result.Error)
        assertFalse(missing.exists())
        val unwritable = File(target.parentFile, "no-folder/a.apk.partial")
        assertTrue(runBlocking { withTimeout(5000) { Downloader.downloadFile(link, unwritable) { _, _ -> } } } is Result.Error)
    }

    @Test
    fun uninstallGoesThroughThePackageInstallerWithItsResult() {
        host.writeCatalogue(Triple("com.example.b", 2, true))
        installPackage("com.example.b", 2)
        start()
        val detail = openDetail("com.example.b")
        // Uninstall goes through the shadowed package installer, and the test answers its last
        // status receiver for the package by hand.
        val installer = shadowOf(service.packageManager.packageInstaller)
        detail.findViewById<View>(R.id.buttonUninstall).performClick()
        waitUntil("the uninstall request") { installer.getLastUninstalledStatusReceiver("com.example.b") != null }
        val answer = { status: Int -> installer.getLastUninstalledStatusReceiver("com.example.b")
            .sendIntent(host.app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null) }
        answer(PackageInstaller.STATUS_FAILURE)
        waitUntil("the error") { "com.example.b Error" in states }
        assertEquals("Failed to uninstall", dialogMessage())

        detail.findViewById<View>(R.id.buttonUninstall).performClick()
        // The second request is known to be under way once b has reported Pending for the second
        // time.
        waitUntil("the second request") { states.count { it == "com.example.b Pending" } == 2 }
        // The package is deleted before the success answer, so the reloaded detail sees it gone
        // and offers Install.
        shadowOf(host.app.packageManager).deletePackage("com.example.b")
        answer(PackageInstaller.STATUS_SUCCESS)
        waitUntil("the reloaded detail") { detail.buttons() == listOf("Install") }
    }

    @Test
    fun openStartsTheInstalledAppsLaunchIntent() {
        host.writeCatalogue(Triple("com.example.b", 2, true))
        installPackage("com.example.b", 2)
        start()
        openDetail("com.example.b").apply {
            findViewById<View>(R.id.buttonOpen).performClick()
            assertEquals("com.example.b", shadowOf(this).nextStartedActivity.`package`)
        }
    }

    @Test
    fun cancelDropsAQueuedTaskOrStopsTheDownloadAndTheQueueGoesOn() {
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.example.b", 2, true), Triple("com.example.c", 2, true))
        start()
        runBlocking { binder.getApps() }.forEach { binder.installApp(it) }
        // b is still queued and is dropped, while a is already connecting and its download stops.
        // c then runs, so only one session, c's, is ever committed.
        binder.cancel("com.example.b")
        binder.cancel("com.example.a")
        waitUntil("c installing") { "com.example.c Installing" in states }
        assertEquals(listOf("com.example.a Connecting", "com.example.a Cancel"), states.filter { "example.a" in it })
        assertEquals(listOf("com.example.b Pending", "com.example.b Cancel"), states.filter { "example.b" in it })
        assertEquals(1, InstallerSession.committed.size)
        InstallerSession.answer(PackageInstaller.STATUS_SUCCESS)
        waitUntil("c done") { "com.example.c Success" in states }
    }

    @Test
    fun aCanceledInstallThatTheInstallerAnswersLaterLeavesTheNextTaskRunning() {
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.example.b", 2, true), Triple("com.example.c", 2, true))
        start()
        runBlocking { binder.getApps() }.forEach { binder.installApp(it) }
        waitUntil("a installing") { "com.example.a Installing" in states }
        binder.cancel("com.example.a")
        waitUntil("b installing") { "com.example.b Installing" in states }
        // a was cancelled after its session was committed, so this first answer belongs to a. It
        // must report Success without disturbing b, the running task.
        InstallerSession.answer(PackageInstaller.STATUS_SUCCESS) // a's
        waitUntil("a's late answer") { "com.example.a Success" in states }
        // The pause and the idle give any wrongly started next task time to show up. The checks
        // expect two tasks and no Connecting state for c.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(2, binder.taskCount)
        assertFalse("com.example.c Connecting" in states)
    }
}
