// Stand-in for JPush's Android client: init and the registration id, which is made once and kept for
// the install in the stand-in's own preferences.
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {

    @JvmStatic
    fun init(context: Context) {
        getRegistrationID(context)
    }

    @JvmStatic
    fun getRegistrationID(context: Context): String {
        val prefs = context.getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE)
        // Real JPush gets this id from its servers; here it is random.
        return prefs.getString("registration_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").take(19).also { prefs.edit().putString("registration_id", it).apply() }
    }
}
