/*
 * Robolectric tests of MainActivity, each one binding the store service before it builds the
 * activity. One test checks the order of the bottom navigation's three tabs and which tab is
 * selected once the first fragment is attached. The other test ends the activity's lifecycle and
 * checks that no service connection stays bound. A StoreHost is made for each test instance and
 * closed after each test.
 */
package com.dortarix.store.activities

import com.dortarix.store.R
import com.dortarix.store.StoreHost
import com.dortarix.store.bindStoreService
import com.dortarix.store.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = StoreHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun startsWithTheThreeTabsAndTheAvailableOneSelected() {
        bindStoreService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(
            listOf(R.id.navigation_available, R.id.navigation_installed, R.id.navigation_updates),
            (0 until navigation.menu.size()).map { navigation.menu.getItem(it).itemId }
        )
        // The fragment container fills asynchronously, so the selection is asserted only after a
        // fragment sits in R.id.fragment.
        waitUntil("the Available tab") { activity.supportFragmentManager.findFragmentById(R.id.fragment) != null }
        assertEquals(R.id.navigation_available, navigation.selectedItemId)
    }

    @Test
    fun aDestroyedActivityLetsGoOfTheService() {
        bindStoreService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Pause, stop and destroy run in lifecycle order, and the application's shadow then has to
        // report no bound connection at all.
        controller.pause().stop().destroy()
        assertEquals(emptyList<Any>(), shadowOf(controller.get().application).boundServiceConnections)
    }
}
