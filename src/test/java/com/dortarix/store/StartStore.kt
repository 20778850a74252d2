/*
 * Sets the shadowed model, the store address property and the installed packages from JVM system
 * properties, binds the update service, starts MainActivity and walks its three bottom tabs. For
 * each tab it waits until the list has rows or the empty or error view is visible. It then prints
 * the tab title followed by the empty text, the loading error, or one line per row.
 */
package com.dortarix.store

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortarix.store.activities.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The start (not a test; the README runs it): MainActivity under Robolectric, the host, on the handheld
 * -Dstore.model (default NAUTIZ_X6) with the apps -Dstore.installed=package:versionCode,... installed, against
 * the store at -Dstore.url. Prints the rows of the Available, Installed and Updates tabs.
 */
@RunWith(RobolectricTestRunner::class)
class StartStore {
    @Test
    fun start() {
        ShadowBuild.setModel(System.getProperty("store.model", "NAUTIZ_X6"))
        ShadowSystemProperties.override("persist.handheld.store.url", System.getProperty("store.url"))
        // Each entry has the form package:versionCode, and blank entries from an empty property or
        // stray commas are dropped. For example, a:3,b:5 installs a at code 3 and b at code 5. A
        // code that is not a number throws NumberFormatException.
        System.getProperty("store.installed", "").split(",").filter { it.isNotBlank() }
            .forEach { installPackage(it.substringBefore(":"), it.substringAfter(":").toInt()) }
        bindStoreService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        for (tab in listOf(R.id.navigation_available, R.id.navigation_installed, R.id.navigation_updates)) {
            tabs.selectedItemId = tab
            // The views are looked up again on every call because they may not exist yet when the
            // tab has just been selected.
            val list = { activity.findViewById<RecyclerView>(R.id.appList) }
            val shown = { id: Int -> activity.findViewById<View>(id)?.visibility == View.VISIBLE }
            waitUntil("the tab") { list() != null && (list().childCount > 0 || shown(R.id.swipeEmpty) || shown(R.id.layoutError)) }
            println("== " + tabs.menu.findItem(tab).title)
            if (shown(R.id.swipeEmpty)) println("   " + activity.findViewById<TextView>(R.id.textEmpty).text)
            if (shown(R.id.layoutError)) println("   " + activity.getString(R.string.error_loading))
            for (i in 0 until list().childCount) {
                val row = list().getChildAt(i)
                val text = listOf(R.id.title, R.id.subtitle, R.id.status).map { row.findViewById<TextView>(it).text }
                // Empty fields are left out, so each row prints as its title, subtitle and status
                // joined by a bar.
                println("   " + text.filter { it.isNotEmpty() }.joinToString(" | "))
            }
        }
    }
}
