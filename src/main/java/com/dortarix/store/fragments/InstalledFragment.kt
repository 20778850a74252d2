/*
 * Narrows the shared app list to store-visible apps that are installed, and shows its own
 * empty-list text.
 */
package com.dortarix.store.fragments

import com.dortarix.store.R
import com.dortarix.store.data.App
import java.util.function.Predicate

class InstalledFragment : AppsFragment() {

    override fun getAppFilter(): Predicate<App> {
        return Predicate { it.showInStore && it.isInstalled }
    }

    override fun emptyListMessage(): String {
        return getString(R.string.no_apps_installed)
    }
}
