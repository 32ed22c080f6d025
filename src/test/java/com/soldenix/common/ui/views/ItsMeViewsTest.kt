/*
 * Checks that the ItsMe text views take their Open Sans face from android:textStyle. Bold gives
 * the semi-bold font, while normal and italic give the regular one, across ItsMeTextView (in the
 * toolbar layout and in RowView), ItsMeEditText and ItsMeButton. The button must also not show its
 * text in all caps. Fonts are loaded once under DarkTheme, and the assertSame checks need
 * ResourcesCompat to hand back the same Typeface object each view got.
 */
package com.soldenix.common.ui.views

import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import com.bravora.mfa.R
import databinding.LayoutToolbarBinding
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItsMeViewsTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DarkTheme)
    private val regular: Typeface = ResourcesCompat.getFont(context, R.font.opensans_regular)!!
    private val semiBold: Typeface = ResourcesCompat.getFont(context, R.font.opensans_semi_bold)!!

    /**
     * Builds an attribute set holding only textStyle, given as its XML string such as "bold".
     */
    private fun attrs(textStyle: String) = Robolectric.buildAttributeSet().addAttribute(android.R.attr.textStyle, textStyle).build()

    @Test
    fun boldTextStyleGetsSemiBoldAndNormalGetsRegular() {
        // If both fonts resolved to one object, the assertSame checks below could not tell bold
        // from normal.
        assertNotSame(regular, semiBold)
        // The shared toolbar's title is a bold ItsMeTextView, a row's title a normal one.
        val toolbar = LayoutToolbarBinding.inflate(LayoutInflater.from(context))
        assertSame(semiBold, toolbar.toolbarTitle.typeface)
        val row = RowView(context, null)
        assertNotNull(row.binding.title)
        assertSame(regular, row.binding.title.typeface)

        assertSame(semiBold, ItsMeEditText(context, attrs("bold")).typeface)
        assertSame(regular, ItsMeEditText(context, attrs("normal")).typeface)
        assertSame(regular, ItsMeTextView(context, attrs("italic")).typeface)
    }

    @Test
    fun buttonHasOpenSansAndNoAllCaps() {
        val button = ItsMeButton(context, attrs("bold"))
        FrameLayout(context).addView(button)
        assertSame(semiBold, button.typeface)
        button.text = "Sign out"
        assertFalse(button.isAllCaps)
        // A null transformation passes this check, because orEmpty turns the missing class name
        // into an empty string.
        assertFalse(button.transformationMethod?.javaClass?.simpleName.orEmpty().contains("AllCaps"))
        assertSame(regular, ItsMeButton(context, attrs("normal")).typeface)
    }
}
