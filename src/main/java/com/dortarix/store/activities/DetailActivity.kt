/*
 * Shows one app's details and lets the user install, update, uninstall or open it through
 * UpdateService. onCreate reads the App from the launching intent, fills the header, then starts
 * and binds the service. Once connected, the activity registers as a state listener and loadApp
 * fetches fresh data that decides which action buttons show. Service states hide every button
 * behind a working button until Success or Error, which reload the app or, in self-update mode,
 * close the screen. currentState carries an unfinished state across a reload so loadApp can
 * reapply it after resetting the buttons.
 */
package com.dortarix.store.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dortarix.store.GlideApp
import com.dortarix.store.R
import com.dortarix.store.UpdateService
import com.dortarix.store.data.App
import com.dortarix.store.databinding.ActivityDetailBinding
import com.dortarix.store.helpers.loadIcon
import com.dortarix.store.interfaces.OnStateListener
import kotlinx.coroutines.launch
import timber.log.Timber

class DetailActivity : AppCompatActivity(), OnStateListener {
    private lateinit var binding: ActivityDetailBinding
    /**
     * Assigned only in onServiceConnected, so any use before then throws
     * UninitializedPropertyAccessException; mBound records whether that assignment has happened.
     */
    private lateinit var mService: UpdateService.Binder
    private var mBound: Boolean = false
    private var app: App? = null
    /**
     * Latest unfinished state for this package; cleared on Success or Error so a reload shows the
     * normal buttons again.
     */
    private var currentState: UpdateService.State? = null
    /**
     * When true, back and up cannot leave the screen, and Success finishes the activity instead of
     * reloading.
     */
    private var isSelfUpdate = false

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to UpdateService, cast the IBinder to its Binder
            mService = service as UpdateService.Binder
            // The listener is added before loadApp starts, so states that arrive during the fetch
            // are stored in currentState and reapplied when loadApp finishes.
            mService.addStateListener(this@DetailActivity)
            mBound = true
            loadApp()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // From Tiramisu on, the typed getParcelable overload is used; older releases only have the
        // untyped one.
        app = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.extras?.getParcelable(EXTRAS_APP, App::class.java)
        } else {
            intent?.extras?.getParcelable(EXTRAS_APP)
        }
        // Every later app!! depends on this check, and finishing here skips bindService, which
        // onDestroy detects through app being null.
        if (app == null) {
            finish()
            return
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        isSelfUpdate = intent?.getBooleanExtra(EXTRAS_SELF_UPDATE, false) ?: false
        if (isSelfUpdate) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            // An always-enabled empty callback consumes back presses, so a self-update cannot be
            // left midway.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                }
            })
        }
        binding.scrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            val scrollBounds = Rect()
            binding.title.getGlobalVisibleRect(scrollBounds)
            // The title has scrolled above the top of the screen once its visible rect starts
            // above zero; only then does the toolbar show it.
            if (scrollBounds.top < 0) {
                supportActionBar?.title = app?.title
            } else {
                supportActionBar?.title = ""
            }
        }
        binding.title.text = app?.title
        binding.version.text = app?.packageName
        app?.icon?.let { icon ->
            GlideApp.with(this).loadIcon(icon, binding.icon)
        }

        // Bind to UpdateService
        Intent(this, UpdateService::class.java).also { intent ->
            startService(intent)
            // startService keeps the service running after this activity unbinds, while the
            // binding gives direct access to its Binder.
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // mService is only initialized once connected, so the listener is removed only in that
        // case.
        if (mBound) {
            mService.removeStateListener(this)
            mBound = false
        }
        if (app != null) unbindService(connection) // bound in onCreate, connected or not
    }

    /**
     * refresh is passed to getApp; a null result returns early and leaves the current views
     * unchanged. The local app shadows the field, which is why the field is named explicitly when
     * the package name is shown.
     */
    private fun loadApp(refresh: Boolean = false) {
        lifecycleScope.launch {
            try {
                val app = mService.getApp(app!!.packageName, refresh) ?: return@launch
                if (!app.changelog.isNullOrBlank()) {
                    binding.changes.setContent(
                        Html.fromHtml(
                            app.changelog,
                            Html.FROM_HTML_MODE_COMPACT
                        )
                    )
                    binding.changes.visibility = View.VISIBLE
                }
                if(!app.content.isNullOrBlank()) {
                    binding.description.setContent(
                        Html.fromHtml(
                            app.content,
                            Html.FROM_HTML_MODE_COMPACT
                        )
                    )
                    binding.description.visibility = View.VISIBLE
                }
                binding.version.text = this@DetailActivity.app!!.packageName
                binding.version.append("\n")
                // An installed 1.0 with 1.1 available shows "1.0 > 1.1"; otherwise a single
                // version is shown, installed if present, else latest.
                if (app.hasUpdate()) {
                    binding.version.append("${app.installedVersionName()} > ${app.latestVersionName()}")
                } else if (app.isInstalled) {
                    binding.version.append(app.installedVersionName())
                } else {
                    binding.version.append(app.latestVersionName())
                }
                // An app that is not installed shows Install only. An installed app shows Update
                // when one exists, Open when it can be launched and has no update, and Uninstall
                // unless it is a system app.
                binding.buttonInstall.visibility =
                    if (app.isInstalled) View.GONE else View.VISIBLE
                binding.buttonUninstall.visibility =
                    if (app.isInstalled && !app.isSystemApp) View.VISIBLE else View.GONE
                binding.buttonOpen.visibility =
                    if (app.isInstalled && app.canOpen() && !app.hasUpdate()) View.VISIBLE else View.GONE
                binding.buttonUpdate.visibility = if (app.hasUpdate()) View.VISIBLE else View.GONE
                binding.buttonWorking.visibility = View.GONE
                binding.buttonInstall.setOnClickListener {
                    mService.installApp(app)
                }
                binding.buttonUpdate.setOnClickListener {
                    mService.installApp(app)
                }
                binding.buttonOpen.setOnClickListener {
                    startActivity(app.launchIntent)
                }
                binding.buttonUninstall.setOnClickListener {
                    mService.uninstallApp(app.packageName)
                }
                // The buttons were just reset, so a pending state is reapplied to keep the working
                // button in place of them.
                currentState?.let { onStateChanged(it) }
            } catch (e: Throwable) {
                Timber.tag("DetailActivity").e(e, "getApp failed ${e.message}")
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }

            R.id.menu_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onStateChanged(state: UpdateService.State) {
        // Events for other packages are ignored; app is non-null here because the activity
        // finishes before binding when it is missing.
        if (state.packageName != app!!.packageName) return
        currentState = state
        binding.buttonWorking.visibility = View.VISIBLE
        binding.buttonInstall.visibility = View.GONE
        binding.buttonUninstall.visibility = View.GONE
        binding.buttonUpdate.visibility = View.GONE
        binding.buttonOpen.visibility = View.GONE
        if (state is UpdateService.State.Success) {
            currentState = null
            if (isSelfUpdate) {
                finish()
            } else {
                loadApp(true)
            }
        } else if (state is UpdateService.State.Error) {
            currentState = null
            loadApp(true)
            AlertDialog.Builder(this)
                .setMessage(state.message)
                .setPositiveButton("OK", null)
                .show()
        } else {
            // Any state other than Success and Error is shown as text on the working button, while
            // the action buttons stay hidden.
            binding.buttonWorking.text = UpdateService.State.toString(this, state, true)
        }
    }

    companion object {
        private const val EXTRAS_APP = "app"
        private const val EXTRAS_SELF_UPDATE = "self_update"
        /**
         * The App travels as a Parcelable extra; selfUpdate defaults to false, giving the normal,
         * leavable screen.
         */
        fun launch(context: Context, app: App, selfUpdate: Boolean = false) {
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra(EXTRAS_APP, app)
            intent.putExtra(EXTRAS_SELF_UPDATE, selfUpdate)
            context.startActivity(intent)
        }
    }
}
