/*
 * Lists store-visible apps with pending updates and adds an update-all menu action. The menu is
 * rebuilt after each load and each state change; its visibility and the host's badge follow the
 * item count, and it is disabled while the service reports running tasks. Selecting it requests an
 * install for every listed app, and a Success state removes that app's row.
 */
package com.dortarix.store.fragments

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.dortarix.store.R
import com.dortarix.store.UpdateService
import com.dortarix.store.data.App
import java.util.function.Predicate

class UpdatesFragment : AppsFragment() {

    override fun getAppFilter(): Predicate<App> {
        return Predicate { it.showInStore && it.hasUpdate() }
    }

    override fun emptyListMessage(): String {
        return getString(R.string.no_updates_available)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.update_menu, menu)

        // Show/hide action menu item
        val menuItem = menu.findItem(R.id.menu_update_all)
        menuItem.isVisible = appsAdapter.itemCount > 0
        serviceProvider?.updateBadge(appsAdapter.itemCount > 0)

        // A null provider or service makes this false, so the item shows as disabled with the
        // updating title.
        if (serviceProvider?.service?.taskCount == 0) {
            menuItem.isEnabled = true
            menuItem.title = getString(R.string.menu_update_all)
        } else {
            menuItem.isEnabled = false
            menuItem.title = getString(R.string.menu_updating)
        }

        // Apply the menu item text appearance to the title
        val s = SpannableString(menuItem.title)
        s.setSpan(
            TextAppearanceSpan(requireContext(), R.style.TextAppearance_App_MenuItem),
            0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        menuItem.title = s

        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_update_all) {
            for (app in appsAdapter.items) {
                // One install request per listed app; throws if the fragment is detached and the
                // provider is null.
                serviceProvider!!.service.installApp(app)
            }
            // Rebuilds the menu so a nonzero task count disables the item.
            requireActivity().invalidateOptionsMenu()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStateChanged(state: UpdateService.State) {
        // The base class updates the row's state first; on Success the row is then removed.
        super.onStateChanged(state)

        if (state is UpdateService.State.Success) {
            // Remove from updates when an update has successfully completed
            val i = appsAdapter.items.indexOfFirst { app ->
                app.packageName == state.packageName
            }
            if (i != -1) {
                appsAdapter.items.removeAt(i)
                appsAdapter.notifyItemRemoved(i)
                // Switches to the empty layout once the last update is removed.
                updateListUi()
            }
        }
        // Refresh action menu item on every state change
        requireActivity().invalidateOptionsMenu()
    }
}
