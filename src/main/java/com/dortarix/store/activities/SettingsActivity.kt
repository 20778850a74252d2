/*
 * Shows the settings screen: the activity inflates its layout, places a preference fragment built
 * from the root preferences resource in the settings container, and closes itself on up. The
 * fragment's about entry opens the devkit's about screen, passing the launcher icon and the
 * build's version name, release flag and git branch.
 */
package com.dortarix.store.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.dortarix.devkit.about.AboutActivity
import com.dortarix.store.BuildConfig
import com.dortarix.store.R

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and a second replace would add another copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up finishes this activity instead of navigating to a parent, and returning true marks the
     * event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            findPreference<Preference>("about")?.setOnPreferenceClickListener {
                AboutActivity.Builder(requireContext())
                    .setIcon(R.mipmap.ic_launcher)
                    .setVersionName(BuildConfig.VERSION_NAME)
                    .setIsRelease(BuildConfig.IS_RELEASE)
                    .setGitBranch(BuildConfig.GIT_BRANCH)
                    .show()
                true
            }
        }
    }
}
