/*
 * Holds the profile in process-wide state and derives two flags from it. save and update both
 * overwrite the profile and recompute both flags. The setters change one flag without touching the
 * profile, so the flags can differ from the stored profile until the next save.
 */
package userprofile

import com.bravora.android.sdk.api.models.response.UserProfileResponse

/** The signed-in user's profile as last shown, and whether it has a phone and a security question. */
object UserProfileStore {
    var profile: UserProfileResponse? = null
        private set
    var hasPhone = false
        private set
    var hasSecurityQuestion = false
        private set

    fun save(userProfile: UserProfileResponse) {
        profile = userProfile
        // isNotBlank means an empty number or one made only of spaces counts as no phone.
        setHasPhone(userProfile.phoneNumber.isNotBlank())
        setHasSecurityQuestion(userProfile.question.isNotBlank())
    }

    fun update(userProfile: UserProfileResponse) = save(userProfile)

    fun setHasPhone(value: Boolean) {
        hasPhone = value
    }

    fun setHasSecurityQuestion(value: Boolean) {
        hasSecurityQuestion = value
    }
}
