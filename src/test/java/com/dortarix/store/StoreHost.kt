package com.dortarix.store

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageInfo
import android.os.Looper
import com.dortarix.store.data.AppRepo
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/** The host's part in the tests: the store stand-in from stubs/, the handheld's model and apps, and service binding. */
class StoreHost : AutoCloseable {
    /**
     * The cast requires the Robolectric application to be StoreApp.
     */
    val app = RuntimeEnvironment.getApplication() as StoreApp
    val catalogue: File = Files.createTempDirectory("catalogue").toFile()
    private lateinit var server: Process
    val url: String

    init {
        // Writes "[]" first, so the server always finds a catalogue.json.
        writeCatalogue()
        url = startServer(0)
        // committed is shared by all tests, so sessions left from an earlier test must not be
        // answered.
        InstallerSession.committed.clear()
        ShadowBuild.setModel("NAUTIZ_X6")
        ShadowSystemProperties.override("persist.handheld.store.url", url)
        // Clears AppRepo's singleton so this test's repo reads the new store URL.
        AppRepo::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Writes catalogue.json: apps given as (package, version_code, show_in_store), each with its APK beside it. */
    fun writeCatalogue(vararg apps: Triple<String, Int, Boolean>, link: (String, Int) -> String? = { _, _ -> null }) {
        val json = apps.joinToString(",\n", "[", "]") { (pkg, code, show) ->
            File(catalogue, "$pkg-$code.apk").writeBytes(ByteArray(200_000) { (it % 251).toByte() })
            // With a link, the entry points to that URL instead of the local APK.
            val target = link(pkg, code)?.let { "\"link\": \"$it\"" } ?: "\"file\": \"$pkg-$code.apk\""
            """{"title": "Title $pkg", "name": "${pkg.substringAfterLast('.')}", "package": "$pkg", "icon": "none.png",
               "show_in_store": $show, "excerpt": "Excerpt $pkg", "content": "<p>Content $pkg</p>",
               "changelog": "<p>Changes $pkg</p>", "devices": ["NAUTIZ_X6"], "links": [{"title": "$pkg $code",
               "package": "$pkg", "version_name": "v$code", "version_code": $code, $target}]}"""
        }
        File(catalogue, "catalogue.json").writeText(json)
    }

    /** Starts the stand-in on [port] (0: a free one) and answers the API's address. */
    fun startServer(port: Int): String {
        server = ProcessBuilder("python3", "stubs/store_server.py", catalogue.path, "$port").redirectErrorStream(true).start()
        // Blocks until the server prints its "serving <address>" line.
        val address = server.inputStream.bufferedReader().readLine().substringAfter("serving ")
        // Drains the remaining output so the server never blocks on a full pipe.
        Thread { server.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.start()
        return address
    }

    fun restartServer() {
        // Reuses the old port, so url stays valid for the app.
        startServer(java.net.URI(url).port)
    }

    fun stopServer() {
        server.destroy()
        // Waits for the process to exit, so the port is free for a restart or the next test.
        server.waitFor()
    }

    override fun close() {
        stopServer()
        catalogue.deleteRecursively()
    }
}

/** Runs the main looper until [condition] holds, while the service's and OkHttp's threads work. */
fun waitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
    // The deadline uses the wall clock, because the main looper's clock is paused.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        // Runs due main-thread work, then sleeps so the service's and OkHttp's threads can
        // progress.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    // A last check after the deadline, failing with what was awaited.
    assertTrue("timed out waiting for $what", condition())
}

/** Installs a package on the device, as Robolectric's package manager holds it. */
fun installPackage(pkg: String, versionCode: Int, launchable: Boolean = true) {
    val app = RuntimeEnvironment.getApplication()
    val info = PackageInfo().apply {
        packageName = pkg
        longVersionCode = versionCode.toLong()
        // "v" plus the code, matching the catalogue's version names.
        versionName = "v$versionCode"
        applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg }
    }
    shadowOf(app.packageManager).installPackage(info)
    if (launchable) {
        // A resolvable launcher intent, so the app counts as openable.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
        shadowOf(app.packageManager).addResolveInfoForIntent(launch, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
        })
    }
}

/** Creates the real UpdateService and hands its binder to bindService, as Android would. */
fun bindStoreService(): UpdateService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(UpdateService::class.java).create().get()
    // Every bindService to UpdateService then receives this service's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, UpdateService::class.java), service.onBind(Intent())
    )
    return service
}


/**
 * The device's installer for a PackageInstaller session: it holds each committed session until the test answers it
 * with a status, as Android would (Robolectric's own session reports at once, and with no status).
 */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        // Holds the receiver and reports nothing until answer is called.
        committed.add(statusReceiver)
    }

    companion object {
        /**
         * Thread-safe, because service threads commit while the test thread reads and removes.
         */
        val committed = CopyOnWriteArrayList<IntentSender>()

        /** Answers the oldest committed session with [status]. */
        fun answer(status: Int) {
            waitUntil("a committed session") { committed.isNotEmpty() }
            val result = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            // Answers sessions in commit order.
            committed.removeAt(0).sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null)
        }
    }
}
