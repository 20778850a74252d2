/*
 * Drives the about screen both from the settings entry and from AboutActivity.Builder directly. It
 * checks the version line, the about text, the web button, the hidden icon taps and the error for
 * an intent without extras. Robolectric records started activities instead of launching them. So
 * openFromSettings clicks the about preference, takes the recorded intent, and builds an
 * AboutActivity from it.
 */
package com.dortarix.devkit.about

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.dortarix.store.activities.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun about(intent: Intent) = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()

    private fun AboutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun openFromSettings(): AboutActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(com.dortarix.store.R.id.settings) as PreferenceFragmentCompat
        fragment.findPreference<Preference>("about")!!.performClick()
        return about(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theAboutEntryOpensAboutWithTheAppsVersionTextsLicencesAndLinks() {
        val about = openFromSettings()
        assertEquals("v1.0.0-rc3", about.text(R.id.textViewVersion))
        val text = about.text(R.id.textViewAbout)
        // Each expected part is checked on its own and passed as the message, so a failure names
        // the part that is missing.
        for (part in listOf(about.getString(com.dortarix.store.R.string.devkit_about_app), "Glide (4.16.0)\nCopyright © 2023 Sam Judd\nThe Apache Software License", "Icons: placeholders")) {
            assertTrue(part, text.contains(part))
        }
        about.findViewById<android.view.View>(R.id.buttonWeb).performClick()
        // The web button must open the vendor address with its campaign query parameters intact.
        assertEquals("https://www.vendor.example?utm_source=MaxGoApps&utm_medium=Referral&utm_campaign=MaxGo_Outbound",
            shadowOf(about).nextStartedActivity.dataString)
    }

    @Test
    fun sevenQuickTapsOnTheIconShowTheStrawberry() {
        val icon = openFromSettings().findViewById<ImageView>(R.id.imageViewIcon)
        val strawberry = { shadowOf(icon.drawable).createdFromResId == R.drawable.ic_strawberry_color_48dp }
        // Six taps, then a pause longer than the window, then one more tap: the count must start
        // again, so no strawberry appears. Six more taps inside the window make seven and swap the
        // icon.
        repeat(6) { icon.performClick() }
        Thread.sleep(3100) // the taps count within three seconds of the wall clock
        icon.performClick()
        assertNotEquals(true, strawberry())
        repeat(6) { icon.performClick() }
        assertTrue(strawberry())
    }

    @Test
    fun aDevelopmentBuildShowsItsBuildSuffixAndBranch() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        AboutActivity.Builder(settings).setIcon(com.dortarix.store.R.mipmap.ic_launcher).setVersionName("1.0.0-rc3")
            .setIsRelease(false).setGitBranch("main").show()
        // A build not marked as release shows the suffix of the version name and the branch, here
        // rc3 from 1.0.0-rc3 and main.
        assertEquals("rc3 - main", about(shadowOf(settings).nextStartedActivity).text(R.id.textViewVersion))
    }

    @Test
    fun aboutWithoutExtrasFailsAsItSays() {
        // A bare intent must make the activity throw, with a message that begins with the
        // no-extras text.
        val error = assertThrows(RuntimeException::class.java) { about(Intent(app, AboutActivity::class.java)) }
        assertTrue(error.message!!.startsWith("No extras provided to AboutActivity!"))
    }
}
