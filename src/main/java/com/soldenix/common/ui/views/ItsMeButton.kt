/*
 * Gives a button a font chosen from the android:textStyle written in its XML tag, and turns off
 * all-caps. The constructor calls applyTextStyle, which reads the style and passes it to
 * loadTypeface to resolve the font.
 */
package com.soldenix.common.ui.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import com.bravora.mfa.R

class ItsMeButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    private val androidNamespace = "http://schemas.android.com/apk/res/android"

    init {
        applyTextStyle(context, attrs)
    }

    private fun applyTextStyle(context: Context?, attrs: AttributeSet?) {
        // This runs before the null check, so all-caps is off even when no attributes are given.
        isAllCaps = false
        if (context == null || attrs == null) return

        // A missing attribute reads as NORMAL.
        val textStyle = attrs.getAttributeIntValue(androidNamespace, "textStyle", Typeface.NORMAL)
        if(!isInEditMode) {
            val tf = loadTypeface(context, textStyle)
            setTypeface(tf, Typeface.NORMAL)
        }
    }

    private fun loadTypeface(context: Context, textStyle: Int): Typeface? {
        var fontResource = R.font.opensans_regular
        // Italic (2) and bold|italic (3) match no branch, so they keep the regular font.
        when(textStyle) {
            Typeface.NORMAL -> fontResource = R.font.opensans_regular
            Typeface.BOLD -> fontResource = R.font.opensans_semi_bold
        }
        return ResourcesCompat.getFont(
            context, fontResource
        )
    }
}
