/*
 * Compound view with a tappable header title above a body text that collapses to a line limit or
 * expands to full length, switching between an up and a down arrow to match. XML attributes supply
 * the title, the text, the line limit, the initial expanded state and a padding. Every setter
 * changes state and then calls syncState, which posts the maxLines change to the body's UI queue.
 * That posted change therefore runs after the current setup code has finished. Tapping the header
 * flips the expanded state with an animation.
 */
package com.dortarix.store.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.dortarix.store.R

class ExpandableTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    private val textTitle: TextView
    private val textContent: TextView
    private val imageArrow: ImageView

    /**
     * Collapsed line limit: 5 unless the XML maxLines attribute overrides it.
     */
    private var maxLines = 5

    /**
     * Starts collapsed unless the expanded attribute is true.
     */
    private var expanded = false

    init {
        orientation = HORIZONTAL
        inflate(context, R.layout.widget_expandable_text_view, this)

        textTitle = findViewById(R.id.textTitle)
        textContent = findViewById(R.id.textContent)
        imageArrow = findViewById(R.id.imageArrow)

        findViewById<View>(R.id.header).setOnClickListener { setExpanded(!expanded, true) }

        // Stays 0 when the attribute is absent, which skips the padding block below.
        var padding = 0f

        textContent.movementMethod = LinkMovementMethod.getInstance()

        context.theme.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView, 0, 0).apply {
            try {
                textTitle.text = getString(R.styleable.ExpandableTextView_title)
                textContent.text = getString(R.styleable.ExpandableTextView_android_text)
                // Runs before expanded is read, but syncState only posts its work, so that posted
                // run still sees the expanded value read on the next line.
                setMaxLines(getInteger(R.styleable.ExpandableTextView_android_maxLines, maxLines))
                expanded = getBoolean(R.styleable.ExpandableTextView_expanded, expanded)
                padding = getDimension(R.styleable.ExpandableTextView_padding, padding)
            } finally {
                recycle()
            }
        }

        // Title gets start padding, arrow end padding and the body both, so the header and body
        // line up at each edge.
        if (padding > 0) {
            val startPadding = padding.toInt()
            textTitle.setPadding(startPadding, 0, 0, 0)
            imageArrow.setPadding(0, 0, startPadding, 0)
            textContent.setPadding(startPadding, 0, startPadding, 0)
        }

        syncState(false)
    }

    private fun setMaxLines(value: Int) {
        maxLines = value
        syncState(false)
    }

    /**
     * A duration of 0 applies the change at once. Expanding animates maxLines up to the current
     * lineCount, for example from 5 to 12 for a 12-line body.
     */
    private fun syncState(animate: Boolean) {
        textContent.post {
            val duration: Long = if (animate) 200 else 0

            if (expanded) {
                ObjectAnimator.ofInt(textContent, "maxLines", textContent.lineCount).setDuration(duration).start()
                imageArrow.setImageResource(R.drawable.ic_arrow_up_24)
            } else {
                ObjectAnimator.ofInt(textContent, "maxLines", maxLines).setDuration(duration).start()
                imageArrow.setImageResource(R.drawable.ic_arrow_down_24)
            }
        }
    }

    fun setTitle(title: CharSequence) {
        textTitle.text = title
        syncState(false)
    }

    fun setTitle(@StringRes resId: Int) {
        setTitle(context.getString(resId))
    }

    fun setContent(content: CharSequence) {
        textContent.text = content
        syncState(false)
    }

    fun setContent(@StringRes resId: Int) {
        setContent(context.getString(resId))
    }

    /**
     * The animate argument defaults to true, so callers must pass false for an instant change.
     */
    fun setExpanded(expanded: Boolean, animate: Boolean = true) {
        this.expanded = expanded
        syncState(animate)
    }
}
