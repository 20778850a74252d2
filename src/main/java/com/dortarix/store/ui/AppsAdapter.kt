/*
 * Feeds a RecyclerView from an internal list of App entries, inflating one item_app row per holder
 * and filling it with the app's title, excerpt, icon and a status line. Callers swap the contents
 * with replaceAll or clear, and these only change the list without telling the RecyclerView. A tap
 * on a row goes to the listener passed at construction, along with the adapter, the row view, the
 * position and the app.
 */
package com.dortarix.store.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortarix.store.GlideApp
import com.dortarix.store.R
import com.dortarix.store.UpdateService
import com.dortarix.store.data.App
import com.dortarix.store.helpers.loadIcon

class AppsAdapter(private val context: Context, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<AppsAdapter.ViewHolder>() {
    private val dataSet = ArrayList<App>()

    fun interface OnItemClickListener {
        fun onItemClick(parent: AppsAdapter, view: View, position: Int, app: App)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val title: TextView = view.findViewById(R.id.title)
        val subtitle: TextView = view.findViewById(R.id.subtitle)
        val status: TextView = view.findViewById(R.id.status)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_app, viewGroup, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val app = dataSet[position]

        // Set on every bind because a recycled holder would otherwise keep the previous row's
        // listener and app.
        viewHolder.itemView.setOnClickListener { onItemClickListener.onItemClick(this, it, position, app) }
        viewHolder.title.text = app.title
        viewHolder.subtitle.text = app.excerpt

        GlideApp.with(context).loadIcon(app.icon, viewHolder.icon)

        // A null or Success state shows no status, and the else branch also clears text left
        // behind by a recycled holder.
        if (app.state != null && app.state !is UpdateService.State.Success) {
            viewHolder.status.text = UpdateService.State.toString(context, app.state)
        } else {
            viewHolder.status.text = ""
        }
    }

    /**
     * Copies the given apps into the owned list, so later changes to the caller's list do not
     * reach it.
     */
    fun replaceAll(apps: List<App>) {
        dataSet.clear()
        dataSet.addAll(apps)
    }

    fun clear() {
        dataSet.clear()
    }

    override fun getItemCount() = dataSet.size

    /**
     * Exposes the live backing list, not a copy.
     */
    val items get() = dataSet
}
