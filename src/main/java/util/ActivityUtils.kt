/*
 * Starts screens from any Activity. openQuickAccess opens EmptyActivity with extras naming the
 * fragment it hosts and asking for a toolbar with a back button. restartActivity decides where to
 * go from AccountRepository's stored accounts.
 */
package util

import android.app.Activity
import android.content.Intent
import com.soldenix.common.ui.EmptyActivity
import data.AccountRepository
import integrity.FragmentType

object ActivityUtils {
    fun openQuickAccess(activity: Activity) {
        activity.startActivity(Intent(activity, EmptyActivity::class.java).apply {
            // EmptyActivity reads param_fragment to pick its hosted fragment; the tests open
            // screens the same way.
            putExtra("param_fragment", FragmentType.FRAG_QUICK_ACCESS)
            putExtra("show_back_button", true)
            putExtra("param_toolbar", true)
        })
    }

    /**
     * Starts the activity afresh from its own intent, so it reads the stored settings again. With no
     * account stored any more, the app starts afresh from its launcher on a cleared task instead.
     */
    fun restartActivity(activity: Activity) {
        // finish only marks this activity to close, so the start below still runs from it.
        activity.finish()
        if (AccountRepository.accounts().isEmpty()) {
            activity.startActivity(activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        } else {
            // A copy of the activity's own intent keeps its extras, so the new instance hosts the
            // same content.
            activity.startActivity(Intent(activity.intent))
        }
    }
}
