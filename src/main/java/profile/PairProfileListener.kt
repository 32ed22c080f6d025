/*
 * Host contract for a finished email step and a skip dialog for one profile type.
 */
package profile

import com.soldenix.common.model.ProfileType

/** The profile steps (email) of the extra-factor pairing flow report to their host through this. */
interface PairProfileListener {
    fun onEmailDone()
    fun showSkipStepDialogForProfile(profileType: ProfileType)
}
