/*
 * Robolectric tests of the settings entry points and the settings screen. The first test opens the
 * Settings menu item from MainActivity, then builds DetailActivity from the exact intent that
 * DetailActivity.launch recorded, and opens the same item there. The second test builds
 * SettingsActivity alone and reads its PreferenceFragmentCompat. It checks the top-level titles,
 * the reply list's values and summary, and how the attachment switch's enabled state follows the
 * sync switch.
 */
package com.dortarix.store.activities

import androidx.appcompat.widget.Toolbar
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.dortarix.store.R
import com.dortarix.store.StoreHost
import com.dortarix.store.bindStoreService
import com.dortarix.store.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val host = StoreHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun theSettingsMenuItemOpensSettingsOnTheMainAndDetailScreens() {
        host.writeCatalogue(Triple("com.example.a", 2, true))
        bindStoreService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The toolbar's menu is filled after setup, so the test waits for the item to exist before
        // acting on it.
        waitUntil("the menu") { main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_settings) != null }
        // performIdentifierAction returns true only when the item was found and its action was
        // handled.
        assertTrue(main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_settings, 0))
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // The catalogue holds a single app, so index 0 is com.example.a.
        val app = kotlinx.coroutines.runBlocking { com.dortarix.store.data.AppRepo.getInstance(host.app).getApps(true, true) }[0]
        DetailActivity.launch(main, app)
        // DetailActivity is built from the intent that launch recorded on MainActivity's shadow,
        // so it receives exactly the extras that launch put in.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(detail.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_settings, 0))
        assertEquals(SettingsActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsShowTheMessagesAndSyncPreferencesAndAbout() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        val screen = fragment.preferenceScreen
        // The titles are read in screen order, so reordering the top-level preferences fails this
        // check.
        assertEquals(listOf("Messages", "Sync", "About"), (0 until screen.preferenceCount).map { screen.getPreference(it).title })
        assertEquals(settings.getString(R.string.signature_title), fragment.findPreference<Preference>("signature")!!.title)
        val reply = fragment.findPreference<ListPreference>("reply")!!
        assertEquals(listOf("reply", "reply_all"), reply.entryValues.map { it.toString() })
        // The summary is read before any choice is made in the test.
        assertEquals("Reply", reply.summary)

        val sync = fragment.findPreference<SwitchPreferenceCompat>("sync")!!
        val attachment = fragment.findPreference<SwitchPreferenceCompat>("attachment")!!
        // The attachment switch starts disabled and becomes enabled only once sync is checked in
        // code, with no click involved.
        assertFalse(attachment.isEnabled)
        sync.isChecked = true
        assertTrue(attachment.isEnabled)
        assertEquals(settings.getString(R.string.attachment_summary_off), attachment.summaryOff)
        assertEquals(settings.getString(R.string.attachment_summary_on), attachment.summaryOn)
    }
}
