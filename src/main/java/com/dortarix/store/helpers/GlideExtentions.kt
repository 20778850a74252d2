/*
 * Loads an image URL into an ImageView through Glide, scaled to fit within size pixels and shown
 * with rounded corners whose radius is given in dp.
 */
package com.dortarix.store.helpers

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.ViewTarget

fun RequestManager.loadIcon(url: String, target: ImageView, cornerRadiusDip: Int = 24, size: Int = 512): ViewTarget<ImageView, Drawable> {
    // Converts dp to pixels using the system display density and truncates the result. For
    // example, 24 dp at density 2.75 gives 66 px.
    val cornerRadiusPx = (cornerRadiusDip * Resources.getSystem().displayMetrics.density).toInt()
    return load(url)
        .override(size)
        .fitCenter()
        .transform(RoundedCorners(cornerRadiusPx))
        .into(target)
}
