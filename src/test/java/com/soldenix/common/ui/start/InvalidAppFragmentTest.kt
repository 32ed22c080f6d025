/*
 * Hosts InvalidAppFragment, made by newInstance with DEVICE_TAMPERED, in a bare AppCompatActivity.
 * It checks the result's message and the screen title, both before and after the activity is
 * recreated.
 */
package com.soldenix.common.ui.start

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bravora.mfa.R
import integrity.DeviceIntegrityChecker.IntegrityResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvalidAppFragmentTest {

    @Test
    fun showsTheMessageOfItsResultAndKeepsItAcrossRecreation() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, InvalidAppFragment.newInstance(IntegrityResult.DEVICE_TAMPERED)).commitNow()
        assertEquals("This device seems to have been tampered with.", controller.get().findViewById<TextView>(R.id.message).text.toString())
        // Recreation destroys the activity and lets the fragment manager rebuild the fragment, so
        // the message after this line must come from what the fragment saved.
        controller.recreate()
        assertEquals("This device seems to have been tampered with.", controller.get().findViewById<TextView>(R.id.message).text.toString())
        assertEquals("System requirements", controller.get().findViewById<TextView>(R.id.title).text.toString())
    }
}
