/*
 * Handles deep links by taking the last path segment of the intent's URI. When there is no
 * segment, it opens the main screen. Otherwise it looks up an app in a freshly refreshed
 * repository list whose name or package name equals the segment, and opens its detail screen. The
 * activity finishes on every path, including when nothing matches or loading fails.
 */
package com.dortarix.store.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dortarix.store.R
import com.dortarix.store.data.AppRepo
import kotlinx.coroutines.launch
import timber.log.Timber

class RoutingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_routing)

        val data = intent?.data
        val route = data?.lastPathSegment
        Timber.tag("Routing").d("started with path \"$route\"")

        if (route == null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } else {
            lifecycleScope.launch {
                // Both refresh flags are true, so the lookup uses current data. For example, a
                // path ending in "com.example.foo" matches the app with that package name.
                // Exceptions are logged and treated as no match.
                val app = runCatching {
                    AppRepo.getInstance(this@RoutingActivity)
                        .getApps(true, true)
                        .firstOrNull {
                            it.name == route || it.packageName == route
                        }
                }.onFailure { Timber.tag("Routing").e(it, "Failed to load app") }
                    .getOrNull()
                if (app != null) {
                    DetailActivity.launch(this@RoutingActivity, app)
                }
                finish()
            }
        }
    }
}
