/*
 * Shows a filtered, pull-to-refresh list of apps fetched from the host activity's update service,
 * and keeps each row's install state current. The host must implement
 * UpdateService.ServiceProvider: onAttach takes it and registers this fragment as a state
 * listener, and onDetach undoes both. Resume, swipe and retry all run loadAppList, which switches
 * between the list, empty and error layouts and then asks the activity to rebuild its options
 * menu. Subclasses change only the filter and the empty-list text.
 */
package com.dortarix.store.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dortarix.store.R
import com.dortarix.store.UpdateService
import com.dortarix.store.activities.DetailActivity
import com.dortarix.store.data.App
import com.dortarix.store.databinding.FragmentAppsBinding
import com.dortarix.store.interfaces.OnStateListener
import com.dortarix.store.ui.AppsAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.function.Predicate

open class AppsFragment : Fragment(), OnStateListener {

    private var _binding: FragmentAppsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    /**
     * Null before onAttach and after onDetach; while null, loadAppList gets null apps and shows
     * the empty layout.
     */
    protected var serviceProvider: UpdateService.ServiceProvider? = null

    /**
     * Assigned in onViewCreated, so any use before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var appsAdapter: AppsAdapter

    /** Override in subclasses to filter which apps are shown. */
    open fun getAppFilter(): Predicate<App> = Predicate { it.showInStore }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAppsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops view references; coroutines on viewLifecycleOwner's scope are cancelled with the
        // view, so none touch the binding afterwards.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.appList.layoutManager = LinearLayoutManager(requireContext())
        appsAdapter = AppsAdapter(requireContext(), object : AppsAdapter.OnItemClickListener {
            override fun onItemClick(parent: AppsAdapter, view: View, position: Int, app: App) {
                DetailActivity.launch(requireContext(), app)
            }
        })
        binding.appList.adapter = appsAdapter

        binding.swipeRefresh.setOnRefreshListener { loadAppList(true) }
        binding.swipeEmpty.setOnRefreshListener { loadAppList(true) }
        binding.buttonRetry.setOnClickListener { loadAppList(true) }
        binding.textEmpty.text = emptyListMessage()
    }

    override fun onResume() {
        super.onResume()
        // Resume reuses the cached list (refresh = false) but asks for fresh metadata.
        loadAppList(false, true)
    }

    fun loadAppList(refresh: Boolean, refreshMetadata: Boolean = false) {
        // Tied to the view lifecycle so the binding reads inside stay valid until cancellation.
        viewLifecycleOwner.lifecycleScope.launch {
            binding.swipeRefresh.visibility = View.VISIBLE
            binding.layoutError.visibility = View.GONE
            binding.swipeEmpty.visibility = View.GONE
            binding.swipeRefresh.isRefreshing = true
            binding.swipeEmpty.isRefreshing = true
            // runCatching also catches CancellationException, which is why it is rethrown below.
            val result = runCatching {
                // A missing provider yields a successful null result, handled below like an empty
                // list.
                serviceProvider?.getApps(refresh, refreshMetadata)?.filter { getAppFilter().test(it) }
            }
            result.exceptionOrNull()?.let {
                if (it is CancellationException) throw it // the view is gone
                Timber.tag("AppsFragment").e(it, "loadAppList failed")
                binding.swipeRefresh.visibility = View.GONE
                binding.layoutError.visibility = View.VISIBLE
                binding.swipeEmpty.visibility = View.GONE
            }
            // Skipped on failure, so the error layout set above stays shown; the spinners are
            // still stopped after this.
            result.onSuccess { apps ->
                if (apps.isNullOrEmpty()) {
                    appsAdapter.clear()
                } else {
                    appsAdapter.replaceAll(apps)
                }
                // A full refresh because the whole list was replaced rather than edited item by
                // item.
                appsAdapter.notifyDataSetChanged()
                updateListUi()
                // Menus that depend on the item count, such as the one in UpdatesFragment, are
                // rebuilt from the new list.
                requireActivity().invalidateOptionsMenu()
            }
            binding.swipeRefresh.isRefreshing = false
            binding.swipeEmpty.isRefreshing = false
        }
    }

    protected fun updateListUi() {
        // Always hides the error layout, so it only picks between the list and the empty view.
        if (appsAdapter.itemCount == 0) {
            binding.swipeRefresh.visibility = View.GONE
            binding.layoutError.visibility = View.GONE
            binding.swipeEmpty.visibility = View.VISIBLE
        } else {
            binding.swipeRefresh.visibility = View.VISIBLE
            binding.layoutError.visibility = View.GONE
            binding.swipeEmpty.visibility = View.GONE
        }
    }


    open fun emptyListMessage(): String {
        return getString(R.string.no_apps_found)
    }

    override fun onStateChanged(state: UpdateService.State) {
        // Update app state
        var i = appsAdapter.items.indexOfFirst { app ->
            app.packageName == state.packageName
        }
        // -1 means the package is not in the filtered list, so the state change is ignored.
        if (i != -1) {
            appsAdapter.items[i].state = state
            appsAdapter.notifyItemChanged(i)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host activity does not implement the provider interface.
        serviceProvider = context as? UpdateService.ServiceProvider ?: throw RuntimeException("Host must implement UpdateService.ServiceProvider")
        // If the service is not bound yet, no listener is registered.
        serviceProvider!!.service?.addStateListener(this)
    }

    override fun onDetach() {
        super.onDetach()
        serviceProvider?.service?.removeStateListener(this)
        serviceProvider = null
    }
}
