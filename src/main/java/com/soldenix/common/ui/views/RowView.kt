/*
 * A horizontal row that inflates ViewRowBinding into itself and sets its orientation, centring,
 * clickability and minimum height in code.
 */
package com.soldenix.common.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import databinding.ViewRowBinding

/** A clickable settings row: a title on the left and a value on the right (binding.title / binding.value). */
class RowView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val binding = ViewRowBinding.inflate(LayoutInflater.from(context), this)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        // This is 48 dp in pixels: at density 2.0 it is 96 px, and toInt drops any fraction.
        minimumHeight = (48 * resources.displayMetrics.density).toInt()
    }
}
