/*
 * Hosts three bottom-navigation tabs that swap fragments into one container, and starts and binds
 * an update service whose binder it hands to those fragments through the ServiceProvider
 * interface. Once the service connects, it checks whether the store itself has an update, shows a
 * one-time snackbar after a self-update started from the UI, and picks the first tab from the
 * intent's "tab" extra. The binder is kept across configuration changes by returning it from
 * onRetainCustomNonConfigurationInstance and reading it back before super.onCreate. getApps also
 * refreshes the badge on the updates tab.
 */
package com.dortarix.store.activities

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.Snackbar
import com.dortarix.store.R
import com.dortarix.store.UpdateService
import com.dortarix.store.data.App
import com.dortarix.store.databinding.ActivityMainBinding
import com.dortarix.store.fragments.AppsFragment
import com.dortarix.store.fragments.InstalledFragment
import com.dortarix.store.fragments.UpdatesFragment
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity : AppCompatActivity(), UpdateService.ServiceProvider {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so that service is already set when super.onCreate recreates
        // any saved fragments, instead of waiting for the new binding to connect.
        mService = getLastConfigurationInstance(this)
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        val serviceIntent = Intent(this, UpdateService::class.java)
        // Starting as well as binding keeps the service running on its own, so unbinding in
        // onDestroy does not by itself stop it.
        startService(serviceIntent)
        bindService(serviceIntent, connection, BIND_AUTO_CREATE)

        // Each selection builds a new fragment instance; returning true marks the item as
        // selected, while false for an unknown id leaves the selection unchanged.
        binding.bottomNavigation.setOnItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.navigation_available -> {
                    navigateTo(AppsFragment())
                    true
                }
                R.id.navigation_installed -> {
                    navigateTo(InstalledFragment())
                    true
                }
                R.id.navigation_updates -> {
                    navigateTo(UpdatesFragment())
                    true
                }
                else -> false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(connection)
    }

    // Inflate the menu items for use in the action bar
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    // Handle action bar item clicks here.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun navigateTo(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment, fragment)
            .commit()
    }

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        selectInitialTab(intent)
    }

    /**
     * Called from onServiceConnected, so service is set by the time the coroutine queries it. Any
     * exception or a missing entry becomes null, and no detail screen opens. The snackbar flag is
     * removed before showing, so the message appears only once per flagged update.
     */
    private fun checkSelfUpdate() {
        lifecycleScope.launch {
            val selfUpdateApp = runCatching {
                val selfApp = service.getApp(packageName, true)
                if (selfApp?.hasUpdate() == true) selfApp else null
            }.getOrNull()
            Timber.tag("SelfUpdate").i("SelfUpdate check returned $selfUpdateApp")
            if (selfUpdateApp != null) {
                DetailActivity.launch(this@MainActivity, selfUpdateApp, true)
            }
        }

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (preferences.getBoolean("self_update_started_from_ui", false)) {
            preferences.edit().remove("self_update_started_from_ui").apply()

            val snackbar = Snackbar.make(binding.fragment, "MaxGo Store was updated", Snackbar.LENGTH_LONG)
            snackbar.setAction("Dismiss") { snackbar.dismiss() }
            snackbar.show()
        }

        // The tab is selected only after binding, because selecting it fires the navigation
        // listener and creates a fragment that may use service.
        selectInitialTab(intent)
    }

    private fun selectInitialTab(intent: Intent?) {
        val tab = intent?.getStringExtra("tab")
        Timber.tag("Main").i("selectInitialTab: $tab")
        // For example, "updates" selects the updates tab, while null or any other value such as
        // "foo" selects the available tab.
        binding.bottomNavigation.selectedItemId = when (tab) {
            "updates" -> R.id.navigation_updates
            "installed" -> R.id.navigation_installed
            else -> R.id.navigation_available
        }
    }

    /* Service handler */
    private var mService: UpdateService.Binder? = null
    private var mBound = false

    /**
     * Reads mService directly and does not wait for a connection; it relies on a retained binder
     * or on onServiceConnected having set it.
     */
    override val service: UpdateService.Binder
        get() = mService!!

    /**
     * Returns null while unbound. In that case hasUpdates is false, which hides a badge that
     * already exists.
     */
    override suspend fun getApps(refresh: Boolean, refreshMetadata: Boolean): List<App>? {
        val apps = mService?.getApps(refresh, refreshMetadata)

        // Only apps shown in the store count, so a hidden app with an update leaves the badge off.
        val hasUpdates = apps?.any { it.showInStore && it.hasUpdate() } ?: false
        updateBadge(hasUpdates)

        return apps
    }

    /**
     * A badge is created only when there are updates; with no badge and no updates nothing is
     * created, and an existing badge is only hidden, never removed.
     */
    override fun updateBadge(hasUpdates: Boolean) {
        var updateBadge = binding.bottomNavigation.getBadge(R.id.navigation_updates)

        if (updateBadge == null && hasUpdates) {
            updateBadge = binding.bottomNavigation.getOrCreateBadge(R.id.navigation_updates)
            updateBadge.isVisible = true
        } else if (updateBadge != null && hasUpdates) {
            updateBadge.isVisible = true
        } else if (updateBadge != null) {
            updateBadge.isVisible = false
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast only succeeds for a binder returned in the same process.
            mService = service as UpdateService.Binder
            mBound = true
            checkSelfUpdate()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mBound = false
        }
    }

    /**
     * The binder returned here is what getLastConfigurationInstance pulls back out in the next
     * instance's onCreate.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return mService
    }

    /**
     * lastNonConfigurationInstance returns the activity's wrapper object rather than the custom
     * value, so reflection reads the wrapper's field named "custom". Any failure, such as a
     * missing field or a different type, is printed and yields null. onCreate then waits for the
     * fresh binding instead.
     */
    private fun getLastConfigurationInstance(activity: AppCompatActivity): UpdateService.Binder? {
        // The retained binder sits in the "custom" field of the non-configuration instances
        val lastConfiguration = activity.lastNonConfigurationInstance
        if (lastConfiguration != null) {
            try {
                val custom = lastConfiguration.javaClass.getDeclaredField("custom")
                custom.isAccessible = true
                return custom[lastConfiguration] as UpdateService.Binder
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
