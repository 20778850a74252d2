/*
 * Robolectric tests of MainActivity's Available, Installed and Updates tabs, with InstallerSession
 * registered as a shadow. Each test writes a catalogue, may install packages, launches the
 * activity with the store service bound, and polls with waitUntil because every list loads
 * asynchronously. Extension helpers read the laid-out rows as "title | subtitle", fire the
 * swipe-refresh listener directly, test a view's visibility and select a tab through the bottom
 * navigation. The tests cover filtering, reloading on pull, the error panel and retry, the empty
 * message, and the update badge with Update all. They also check that a pulled list arriving after
 * a tab switch causes no crash.
 */
package com.dortarix.store.fragments

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dortarix.store.InstallerSession
import com.dortarix.store.R
import com.dortarix.store.StoreHost
import com.dortarix.store.activities.MainActivity
import com.dortarix.store.data.AppRepo
import com.dortarix.store.bindStoreService
import com.dortarix.store.installPackage
import com.dortarix.store.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class])
class TabsTest {
    private val host = StoreHost()

    @After
    fun tearDown() = host.close()

    /**
     * The service is bound before the activity is built, in the same order as the other activity
     * tests.
     */
    private fun launch(): MainActivity {
        bindStoreService()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns an empty list while no appList is in the hierarchy, so polls on size work before a
     * tab has loaded. Only attached children are read, so the count reflects laid-out rows rather
     * than adapter items.
     */
    private fun MainActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.appList) ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.title).text.toString() + " | " + it.findViewById<TextView>(R.id.subtitle).text
        }
    }

    private fun MainActivity.pull() {
        // The listener sits in a private field, so reflection with isAccessible reads it and calls
        // onRefresh, running what a pull would run without a touch gesture. Renaming that field in
        // the library would break this helper.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as hidden.
     */
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.selectTab(id: Int) {
        // Setting selectedItemId goes through the same selection listener as a tap on the tab.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
    }

    @Test
    fun availableTabShowsTheDevicesStoreAppsAndReloadsOnPull() {
        // The app whose third value is false must not appear, leaving one row.
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.example.hidden", 1, false))
        val activity = launch()
        waitUntil("the rows") { activity.rows().isNotEmpty() }
        assertEquals(listOf("Title com.example.a | Excerpt com.example.a"), activity.rows())

        // The catalogue is rewritten before the pull, so only a real reload can show com.example.b
        // as the second row.
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.example.b", 1, true))
        activity.pull()
        waitUntil("the reloaded rows") { activity.rows().size == 2 }
        assertEquals("Title com.example.b | Excerpt com.example.b", activity.rows()[1])
    }

    @Test
    fun availableTabShowsTheErrorPanelWhenTheServerIsGoneAndRetryLoadsAgain() {
        host.writeCatalogue(Triple("com.example.a", 2, true))
        // The server is stopped before launch, so the first load fails and the error panel
        // replaces the swipe layout.
        host.stopServer()
        val activity = launch()
        waitUntil("the error panel") { activity.visible(R.id.layoutError) }
        assertFalse(activity.visible(R.id.swipeRefresh))

        // The server must be back before Retry is pressed, or the retry would fail again.
        host.restartServer()
        activity.findViewById<View>(R.id.buttonRetry).performClick()
        waitUntil("the rows after retry") { activity.rows().size == 1 }
        assertFalse(activity.visible(R.id.layoutError))
    }

    @Test
    fun switchingTabsWhileAPulledListIsOnItsWayDropsTheOldList() {
        host.writeCatalogue(Triple("com.example.a", 2, true))
        val activity = launch()
        waitUntil("the rows") { activity.rows().isNotEmpty() }
        // Exceptions thrown on the test thread are collected here rather than lost, so the
        // assertion at the end can list them.
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e } // Android would end the app
        activity.pull()
        Thread.sleep(500) // the store's answer waits for the main thread
        // The tab switch and its transaction run before the pulled answer is delivered, so that
        // answer reaches a replaced fragment.
        activity.selectTab(R.id.navigation_installed)
        activity.supportFragmentManager.executePendingTransactions()
        waitUntil("the Installed tab") { activity.visible(R.id.swipeEmpty) }
        // The handler is cleared so it cannot swallow crashes in later tests.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun availableTabSaysSoWhenTheCatalogueIsEmpty() {
        val activity = launch()
        waitUntil("the empty message") { activity.visible(R.id.swipeEmpty) }
        // No catalogue is written, so the Available list is empty.
        assertEquals(activity.getString(R.string.no_apps_found), activity.findViewById<TextView>(R.id.textEmpty).text)
    }

    @Test
    fun installedTabShowsOnlyTheStoreAppsOnTheDevice() {
        // the store itself is installed too, at the catalogue's version: it is listed once, and beside the others,
        // though its own check loads it first
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.example.b", 1, true), Triple("com.dortarix.store", 527103, true))
        // com.example.other is installed but absent from the catalogue, and com.example.a is in
        // the catalogue but not installed. Neither may show on the Installed tab.
        installPackage("com.example.b", 1)
        installPackage("com.example.other", 1)
        runBlocking { AppRepo.getInstance(host.app).getApp("com.dortarix.store") } // the self-update check answers first
        val activity = launch()
        // The Available tab lists all three catalogue entries before the switch.
        waitUntil("the Available rows") { activity.rows().size == 3 }
        activity.selectTab(R.id.navigation_installed)
        // Two rows means com.example.b plus the store itself, each listed once.
        waitUntil("the Installed rows") { activity.rows().size == 2 }
        assertEquals(listOf("Title com.example.b | Excerpt com.example.b", "Title com.dortarix.store | Excerpt com.dortarix.store"), activity.rows())
    }

    @Test
    fun updatesTabShowsNewerVersionsWithBadgeAndUpdateAllQueuesThem() {
        // com.example.a has version 2 installed against 3 in the catalogue, so it has an update.
        // com.example.b is at the same version, and com.example.c is not installed, so the Updates
        // list holds one row.
        host.writeCatalogue(Triple("com.example.a", 3, true), Triple("com.example.b", 2, true), Triple("com.example.c", 5, true))
        installPackage("com.example.a", 2)
        installPackage("com.example.b", 2)
        val activity = launch()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // The badge is asserted before the Updates tab is opened, so it must not depend on that
        // tab loading.
        waitUntil("the badge") { navigation.getBadge(R.id.navigation_updates)?.isVisible == true }
        activity.selectTab(R.id.navigation_updates)
        waitUntil("the Updates rows") { activity.rows().size == 1 }
        assertEquals("Title com.example.a | Excerpt com.example.a", activity.rows()[0])

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        waitUntil("Update all") { toolbar.menu.findItem(R.id.menu_update_all)?.isVisible == true }
        assertEquals(activity.getString(R.string.menu_update_all), toolbar.menu.findItem(R.id.menu_update_all).title.toString())
        assertTrue(toolbar.menu.performIdentifierAction(R.id.menu_update_all, 0))
        // After the action runs, the item stays in the menu but is disabled and retitled as
        // updating.
        waitUntil("Updating…") { toolbar.menu.findItem(R.id.menu_update_all)?.isEnabled == false }
        assertEquals(activity.getString(R.string.menu_updating), toolbar.menu.findItem(R.id.menu_update_all).title.toString())
    }

    @Test
    fun updatesTabHidesUpdateAllWithoutUpdates() {
        host.writeCatalogue(Triple("com.example.b", 2, true))
        installPackage("com.example.b", 2)
        val activity = launch()
        activity.selectTab(R.id.navigation_updates)
        waitUntil("the empty message") { activity.visible(R.id.swipeEmpty) }
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        waitUntil("the menu") { toolbar.menu.findItem(R.id.menu_update_all) != null }
        assertFalse(toolbar.menu.findItem(R.id.menu_update_all).isVisible)
        // takeIf turns an invisible badge into null, so either no badge or a hidden one passes.
        assertNull(activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).getBadge(R.id.navigation_updates)?.takeIf { it.isVisible })
    }
}
