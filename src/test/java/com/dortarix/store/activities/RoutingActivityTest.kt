/*
 * Robolectric tests of link routing. Each link is first resolved through the package manager the
 * way Android resolves a browsable VIEW intent, and that resolution must land on RoutingActivity.
 * RoutingActivity is then run until it either finishes or starts another activity. The tests then
 * read the started intent from the shadow: DetailActivity with an App extra for a known short name
 * or package, nothing for an unknown app, and MainActivity for a link with no path.
 */
package com.dortarix.store.activities

import android.content.Intent
import android.net.Uri
import com.dortarix.store.StoreHost
import com.dortarix.store.data.App
import com.dortarix.store.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutingActivityTest {
    private val host = StoreHost()

    @After
    fun tearDown() = host.close()

    /** Resolves the link through the manifest's filters, as Android does, and runs the activity it reaches. */
    private fun follow(link: String): RoutingActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The !! fails the test at once if no activity matches the intent.
        val target = host.app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(RoutingActivity::class.java.name, target.name)
        val routing = Robolectric.buildActivity(RoutingActivity::class.java, intent).setup().get()
        // The wait accepts either outcome, because an unknown app only finishes and starts
        // nothing. peek leaves the intent queued, so callers can still take it with
        // nextStartedActivity.
        waitUntil("the route") { routing.isFinishing || shadowOf(routing).peekNextStartedActivity() != null }
        return routing
    }

    @Test
    fun aLinkOpensTheDetailOfTheAppWithThatNameOrPackage() {
        host.writeCatalogue(Triple("com.example.scanner", 2, true), Triple("com.example.notes", 2, true))
        // A short name and a full package name must both reach the matching catalogue entry.
        for ((link, pkg) in listOf("scanner" to "com.example.scanner", "com.example.notes" to "com.example.notes")) {
            val routing = follow("https://appstore.example/apps/$link")
            val detail = shadowOf(routing).nextStartedActivity
            assertEquals(DetailActivity::class.java.name, detail.component!!.className)
            assertEquals(pkg, detail.getParcelableExtra("app", App::class.java)!!.packageName)
            // Each link's routing must finish before the next link is followed in the same test.
            waitUntil("finish") { routing.isFinishing }
        }
    }

    @Test
    fun anUnknownAppJustFinishes() {
        host.writeCatalogue(Triple("com.example.scanner", 2, true))
        val routing = follow("https://appstore.example/apps/unknown")
        // Nothing was started, so the shadow's queue is empty.
        assertNull(shadowOf(routing).nextStartedActivity)
    }

    @Test
    fun aLinkWithoutPathOpensTheStore() {
        val routing = follow("https://appstore.example/")
        assertEquals(MainActivity::class.java.name, shadowOf(routing).nextStartedActivity.component!!.className)
    }
}
