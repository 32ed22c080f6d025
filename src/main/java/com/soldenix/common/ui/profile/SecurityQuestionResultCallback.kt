/*
 * Handles the result of a security-question deletion for ProfileFragment's list, working directly
 * on its shared userProfile, items and adapter. On success it clears the stored question and swaps
 * the row at position for an add-question row. On failure it redraws that row and shows the server
 * message. Both paths hide the global progress indicator.
 */
package com.soldenix.common.ui.profile

import com.bravora.android.sdk.api.models.response.BaseResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import api.ApiResult
import integrity.ProfileAddItem
import integrity.ProfileAddType
import io.reactivex.functions.Consumer
import progress.ProgressIndicator
import userprofile.UserProfileStore

internal class SecurityQuestionResultCallback(private val fragment: ProfileFragment, private val position: Int) : Consumer<ApiResult<BaseResponse>> {
    override fun accept(result: ApiResult<BaseResponse>) {
        if (result.data().success) {
            // The removal and insertion use the same index, so the row count and all other
            // positions stay unchanged.
            fragment.items.removeAt(position)
            fragment.adapter?.notifyItemRemoved(position)
            fragment.userProfile.question = ""
            fragment.items.add(
                position,
                ProfileAddItem(
                    LocalizedStrings.string(fragment.getString(R.string.profile_edit_plus_add_security_question)),
                    ProfileAddType.QUESTION
                )
            )
            fragment.adapter?.notifyItemInserted(position)
            UserProfileStore.setHasSecurityQuestion(false)
        } else {
            fragment.adapter?.notifyItemChanged(position)
            fragment.showMessage(result.data().message)
        }
        ProgressIndicator.hide()
    }
}
