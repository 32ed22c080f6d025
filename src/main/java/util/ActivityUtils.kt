package util

import android.app.Activity
import android.content.Intent
import com.soldenix.common.ui.EmptyActivity
import integrity.FragmentType

object ActivityUtils {
    fun openQuickAccess(activity: Activity) {
        activity.startActivity(Intent(activity, EmptyActivity::class.java).apply {
            putExtra("param_fragment", FragmentType.FRAG_QUICK_ACCESS)
            putExtra("show_back_button", true)
            putExtra("param_toolbar", true)
        })
    }

    /** Starts the activity afresh from its own intent, so it reads the stored settings again. */
    fun restartActivity(activity: Activity) {
        activity.finish()
        activity.startActivity(Intent(activity.intent))
    }
}
