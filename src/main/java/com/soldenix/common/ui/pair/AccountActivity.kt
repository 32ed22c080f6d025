package com.soldenix.common.ui.pair

import android.os.Bundle
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseActivity
import com.soldenix.common.ui.profile.AddEmailFragment
import databinding.ActivityProfileBinding
import integrity.AccountMode
import integrity.ProfileFieldType

/**
 * Adds to the profile in the mode of its extra "ARG_ACCOUNT_MODE": ADD_EMAIL shows AddEmailFragment and
 * finishes once the email is sent (the profile reloads on resume); the other modes show their title only.
 */
class AccountActivity : BaseActivity(), AccountFlowListener {
    private val binding by lazy { ActivityProfileBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        initViews(mainViewContainer = binding.fragmentContainer, mainErrorContainer = binding.linearLayoutErrorMessages)
        val mode = intent.getSerializableExtra("ARG_ACCOUNT_MODE") as AccountMode
        val title = when (mode) {
            AccountMode.ADD_EMAIL -> R.string.account_add_email
            AccountMode.ADD_PHONE -> R.string.account_add_phone
            AccountMode.CONFIRM_PHONE -> R.string.account_confirm_phone
            AccountMode.ADD_SECURITY_QUESTION -> R.string.account_add_security_question
        }
        setupToolbar(true, LocalizedStrings.string(getString(title)), true)
        if (mode == AccountMode.ADD_EMAIL && savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, AddEmailFragment.newInstance(false))
                .commit()
        }
    }

    override fun navigateTo(type: ProfileFieldType) {
        finish()
    }
}
