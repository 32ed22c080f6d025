/*
 * Tests DialogHelper on a minimal BaseActivity host. createDialog builds an AlertDialog whose
 * buttons call the DialogClickListener, with an optional lambda run on OK. show switches the
 * progress indicator and can then show a message alert with a single OK button.
 */
package com.soldenix.common

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import callbacks.DialogClickListener
import com.bravora.mfa.R
import com.soldenix.common.ui.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HostActivity : BaseActivity() {
    /**
     * This layout holds the progressIndicator that DialogHelper.show toggles.
     */
    override val layoutId = R.layout.layout_toolbar
    override var preventFetchingLocationFromBase = true
}

@RunWith(RobolectricTestRunner::class)
class DialogHelperTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity and click list.
     */
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val clicks = mutableListOf<String>()
    private val listener = object : DialogClickListener {
        override fun clickOk() { clicks += "ok" }
        override fun clickCancel() { clicks += "cancel" }
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun buttonsCallTheListener() {
        DialogHelper.createDialog(activity, "Reset", "Delete all?", "Reset", "Cancel",
            cancelable = false, listener = listener, warningTextColor = Color.RED) { clicks += "onOk" }.show()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = latest()
        assertEquals("Delete all?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(Color.RED, dialog.getButton(AlertDialog.BUTTON_POSITIVE).currentTextColor)
        // The OK click records the listener's "ok" before the lambda's "onOk", then dismisses the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)

        // No lambda is passed here, so the negative click adds only "cancel".
        DialogHelper.createDialog(activity, message = "Skip?", positiveButtonText = "Skip", negativeButtonText = "Cancel", listener = listener).show()
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ok", "onOk", "cancel"), clicks)
    }

    @Test
    fun showHidesProgressThenShowsTheMessage() {
        // true shows the progress indicator.
        DialogHelper.show(activity, true)
        val progress = activity.findViewById<View>(R.id.progressIndicator)
        assertEquals(View.VISIBLE, progress.visibility)
        // false hides it again, and the message then appears in an alert.
        DialogHelper.show(activity, false, "Policies saved")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, progress.visibility)
        val dialog = latest()
        assertTrue(dialog.isShowing)
        assertEquals("Policies saved", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Without button texts the alert has one OK button and no negative one.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }
}
