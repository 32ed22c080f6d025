/*
 * Gives a text view a font from the android:textStyle in its XML tag, and caches lookups by id.
 * The constructor calls applyTextStyle, which passes the style to loadTypeface. getView builds
 * viewCache lazily and returns cached views on later calls.
 */
package com.soldenix.common.ui.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.bravora.mfa.R
import com.google.android.material.textview.MaterialTextView
import java.util.HashMap

class ItsMeTextView(context: Context, attrs: AttributeSet?) : MaterialTextView(context, attrs) {
    private val androidNamespace = "http://schemas.android.com/apk/res/android"

    init {
        applyTextStyle(context, attrs)
    }

    private fun applyTextStyle(context: Context, attrs: AttributeSet?) {
        if (attrs == null) return
        // A missing android:textStyle reads as NORMAL.
        val textStyle = attrs.getAttributeIntValue(androidNamespace, "textStyle", Typeface.NORMAL)
        if(!isInEditMode) {
            val tf = loadTypeface(context, textStyle)
            setTypeface(tf, Typeface.NORMAL)
        }
    }

    private fun loadTypeface(context: Context, textStyle: Int): Typeface? {
        var fontResource = R.font.opensans_regular
        when(textStyle) {
            Typeface.NORMAL -> fontResource = R.font.opensans_regular
            Typeface.BOLD -> fontResource = R.font.opensans_semi_bold
        }
        return ResourcesCompat.getFont(
            context, fontResource
        )
    }

    private var viewCache: HashMap<Int, View?>? = null

    // Looks up a child view by id, caching the result for later calls
    fun getView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        var v = viewCache!![id]
        // A null result is stored but reads the same as a missing key, so the search repeats on
        // each call. Views that are found stay cached for the life of this object.
        if (v == null) {
            v = findViewById(id)
            viewCache!![id] = v
        }
        return v
    }
}
