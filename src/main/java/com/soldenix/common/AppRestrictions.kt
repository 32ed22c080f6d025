/*
 * UserManager is asked on each call, so a policy change takes effect at once;
 * ItsMeApplication.instance must already be set.
 */
package com.soldenix.common

import android.content.Context
import android.os.UserManager

/** Location tracking is off while the device's policy forbids sharing location. */
object AppRestrictions {
    fun isRestricted() = (ItsMeApplication.instance.getSystemService(Context.USER_SERVICE) as UserManager)
        .hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION)
}
