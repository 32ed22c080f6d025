/*
 * Sets the header's two section titles once, at construction, to the localized pending and recent
 * FIDO transaction strings, looked up through LocalizedStrings from Android string resources;
 * nothing changes them when rows rebind.
 */
package app.ui.row

import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import bindings.FidoHeaderBinding

/**
 * View holder for the header of the FIDO transactions list
 */
class FidoHeaderHolder(private val binding: FidoHeaderBinding) : FidoHeaderBaseHolder(binding) {
    private val context = itemView.context

    init {
        with(binding) {
            b.binding.c.text = LocalizedStrings.string(context.getString(R.string.fido_header_pending_fido_transactions))
            c.binding.c.text = LocalizedStrings.string(context.getString(R.string.fido_header_recent_fido_transactions))
        }
    }

}
