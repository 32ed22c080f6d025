/*
 * The public factory hides the private data class; navigating with its result fires
 * action_to_qr_code_scan with both arguments in a fresh Bundle.
 */
package com.soldenix.basic.dashboard.ui

import android.os.Bundle
import androidx.navigation.NavDirections
import com.bravora.mfa.R

class BasicDashboardDirections private constructor() {
    private data class ActionToQrCodeScan(val requestKey: String, val useLightTheme: Boolean) : NavDirections {
        override fun getActionId() = R.id.action_to_qr_code_scan
        /**
         * These keys must match the argument names the scan destination reads.
         */
        override fun getArguments() = Bundle().apply {
            putString("requestKey", requestKey)
            putBoolean("useLightTheme", useLightTheme)
        }
    }

    companion object {
        fun actionToQrCodeScan(requestKey: String, useLightTheme: Boolean): NavDirections =
            ActionToQrCodeScan(requestKey, useLightTheme)
    }
}
