/*
 * Manages dynamic launcher shortcuts, looking up ShortcutManager from the given context on each
 * call. The only shortcut built here is keyed "FAST_LOCK", and removeShortcut or enableFeature can
 * target it by that id.
 */
package shortcuts

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.lock.PasscodeActivity

/** The app's launcher shortcuts over ShortcutManager (API 25+; callers check the level). */
object FeatureToggles {
    val instance get() = this

    private fun manager(ctx: Context) = ctx.getSystemService(ShortcutManager::class.java)

    /** Adds the FAST_LOCK shortcut: it opens PasscodeActivity with ARG_FAST_LOCK, which locks the app. */
    fun addShortcut(ctx: Context) {
        // NEW_TASK with CLEAR_TASK starts the passcode screen in a fresh task and drops any
        // screens the app had open.
        val intent = Intent(ctx, PasscodeActivity::class.java).setAction(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("ARG_FAST_LOCK", true)
        val label = LocalizedStrings.string(ctx.getString(R.string.passcode_fast_lock_shortcut))
        // Adding again with the same id updates the existing shortcut instead of making a second
        // one.
        val shortcut = ShortcutInfo.Builder(ctx, "FAST_LOCK").setShortLabel(label).setIntent(intent).build()
        manager(ctx).addDynamicShortcuts(listOf(shortcut))
    }

    fun removeShortcut(ctx: Context, id: String) = manager(ctx).removeDynamicShortcuts(listOf(id))

    fun enableFeature(ctx: Context, id: String) = manager(ctx).enableShortcuts(listOf(id))
}
