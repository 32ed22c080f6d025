package com.soldenix.common.ui.guide

import android.content.Intent
import com.bravora.mfa.R
import com.soldenix.common.ui.MainActivity
import com.soldenix.common.ui.PlainScreenActivity

/** Shown after the splash; passes on to the main screen. */
class GuideActivity : PlainScreenActivity(R.string.guide_screen_title) {
    override fun onResume() {
        super.onResume()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
