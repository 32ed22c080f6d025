package app.accountsetting

import adapter.SettingsAdapter
import android.os.Bundle
import android.view.View
import android.widget.Button
import api.ApiService
import app.settings.ui.UnpairBottomSheetDialogFragment
import app.settings.ui.UnpairListener
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.settings.SettingsFragment
import com.soldenix.common.ui.views.RowView
import data.AccountRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import util.ActivityUtils

/**
 * The account the settings list opened ("ARG_MENU_ITEM_ACCOUNT"), shown as that list shows it, with an
 * Unpair button that opens the unpair sheet: unpair leaves this account at its server and forgets it here;
 * the full unpair deletes the device as the settings screen does.
 */
class AccountSettingFragment : BaseFragment(R.layout.fragment_account_setting), UnpairListener {
    private val account get() = arguments?.getParcelable<ItsMeAccount>("ARG_MENU_ITEM_ACCOUNT")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        account?.let { SettingsAdapter.show(view.findViewById<RowView>(R.id.rowAccount), it) }
        val unpair = view.findViewById<Button>(R.id.btnUnpair)
        unpair.text = LocalizedStrings.string(R.string.settings_dialog_unpair)
        unpair.setOnClickListener {
            UnpairBottomSheetDialogFragment.newInstance(false).apply { setListener(this@AccountSettingFragment) }
                .show(childFragmentManager, sheetTag())
        }
    }

    override fun onUnpair() {
        val account = account ?: return
        show(true)
        addDisposable(
            ApiService.unpair(account)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    show(false)
                    if (!result.isSuccessful()) return@subscribe showMessage(result.error?.message ?: "")
                    AccountRepository.remove(account)
                    // Without an account left the app starts afresh, as after delete device.
                    if (AccountRepository.accounts().isEmpty()) ActivityUtils.restartActivity(requireActivity())
                    else requireActivity().finish()
                }
        )
    }

    override fun onFullUnpair() = SettingsFragment.deleteDevice(this)

    companion object {
        fun newInstance() = AccountSettingFragment()
    }
}
