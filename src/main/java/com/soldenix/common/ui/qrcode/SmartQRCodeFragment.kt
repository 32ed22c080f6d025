/*
 * Builds the QR screen's fragment, and the public key constant lets other code read the challenge
 * back from its arguments.
 */
package com.soldenix.common.ui.qrcode

import androidx.core.os.bundleOf
import com.bravora.mfa.R
import com.soldenix.common.ui.PlainScreenFragment

/** The QR sign-in screen; it carries the pending encrypted challenge it was opened with. */
class SmartQRCodeFragment : PlainScreenFragment(R.string.qrlogin_screen_title) {
    companion object {
        const val ARG_ENCRYPTED_CHALLENGE = "ARG_ENCRYPTED_CHALLENGE"

        /**
         * Without a challenge the key is still put, with a null value.
         */
        fun newInstance(encryptedChallenge: String? = null) =
            SmartQRCodeFragment().apply { arguments = bundleOf(ARG_ENCRYPTED_CHALLENGE to encryptedChallenge) }
    }
}
