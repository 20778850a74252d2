/*
 * Follows the store updating itself. A catalogue offering the store's own package makes
 * MainActivity open the detail in self-update mode. Its Update button records a flag in the
 * default preferences. After the package-replaced broadcast, BootReceiver reopens MainActivity,
 * which shows a one-time updated message and clears the flag. The second test checks that without
 * the flag the broadcast starts nothing. Each test gets its own StoreHost, which is closed
 * afterwards along with the WorkManager delegate.
 */
package com.dortarix.store

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.preference.PreferenceManager
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.dortarix.store.activities.DetailActivity
import com.dortarix.store.activities.MainActivity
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSession::class])
class SelfUpdateTest {
    private val host = StoreHost()

    @After
    fun tearDown() {
        WorkManagerImpl.setDelegate(null)
        host.close()
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the given string, so a
     * message is found wherever it sits in the layout.
     */
    private fun View.shows(text: String): Boolean =
        (this as? TextView)?.text?.toString() == text || (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) })

    @Test
    fun aNewerStoreOpensTheDetailForSelfUpdateAndTheReplacedStoreSaysItWasUpdated() {
        // The store's own package sits next to another app, and the test expects that entry to
        // lead to the self-update detail.
        host.writeCatalogue(Triple("com.example.a", 2, true), Triple("com.dortarix.store", 527104, true))
        // Setting up the startup provider under its authority runs the androidx startup
        // initialisers that an app start would run.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dortarix.store.androidx-startup")
        bindStoreService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the self-update detail") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertTrue(intent.getBooleanExtra("self_update", false))
        val detail = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        // In self-update mode the detail has no up arrow and back does not finish it, so the
        // update screen cannot be left this way.
        assertEquals(0, detail.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        detail.onBackPressedDispatcher.onBackPressed()
        assertFalse(detail.isFinishing)
        waitUntil("the Update button") { detail.findViewById<View>(R.id.buttonUpdate).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.buttonUpdate).performClick()
        val preferences = PreferenceManager.getDefaultSharedPreferences(host.app)
        assertTrue(preferences.getBoolean("self_update_started_from_ui", false))

        BootReceiver().onReceive(host.app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val reopened = shadowOf(host.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopened.component!!.className)
        val updated = Robolectric.buildActivity(MainActivity::class.java, reopened).setup().get()
        // The reopened activity must show the message and drop the flag. A later plain start must
        // not show the message again.
        waitUntil("the Snackbar") { updated.window.decorView.shows("MaxGo Store was updated") }
        assertFalse(preferences.contains("self_update_started_from_ui"))
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the tab") { again.supportFragmentManager.findFragmentById(R.id.fragment) != null }
        assertFalse(again.window.decorView.shows("MaxGo Store was updated"))
    }

    @Test
    fun aReplacedStoreWhoseUpdateDidNotStartInTheAppOpensNothing() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dortarix.store.androidx-startup")
        BootReceiver().onReceive(host.app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(null, shadowOf(host.app).nextStartedActivity)
    }
}
