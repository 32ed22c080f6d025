/*
 * Inflates ViewHeaderBinding straight into this frame and exposes the binding, so callers set the
 * caption through it.
 */
package com.soldenix.common.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import databinding.ViewHeaderBinding

/** A section header: one bold caption (binding.title, also binding.textHeader). */
class HeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val binding = ViewHeaderBinding.inflate(LayoutInflater.from(context), this)
}
