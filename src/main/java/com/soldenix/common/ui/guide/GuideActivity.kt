/*
 * Each time it resumes, this screen routes on to StartActivity or MainActivity, depending on
 * whether AccountRepository holds any account.
 */
package com.soldenix.common.ui.guide

import android.content.Intent
import com.bravora.mfa.R
import com.soldenix.common.ui.MainActivity
import com.soldenix.common.ui.PlainScreenActivity
import com.soldenix.common.ui.start.StartActivity
import data.AccountRepository

/** Shown after the splash; passes on to the main screen, or to the start screen while no account is stored. */
class GuideActivity : PlainScreenActivity(R.string.guide_screen_title) {
    override fun onResume() {
        super.onResume()
        val next = if (AccountRepository.accounts().isEmpty()) StartActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, next))
        // Finishing keeps this screen out of the back stack, so back from the next screen does not
        // route again.
        finish()
    }
}
