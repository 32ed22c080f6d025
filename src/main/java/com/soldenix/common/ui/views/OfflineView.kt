/*
 * Sets its colours and centring once at creation, while show and hide change only the text and
 * visibility.
 */
package com.soldenix.common.ui.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.bravora.mfa.R

/** A red bar with the reason the app is offline; hidden until show(text). */
class OfflineView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * init runs after the superclass constructor has applied the XML attributes, so this view
     * always starts hidden.
     */
    init {
        visibility = GONE
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(context.getColor(R.color.color_red))
    }

    fun show(text: String) {
        this.text = text
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }
}
