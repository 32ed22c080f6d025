// Stand-in for JPush's Android client: the service the app subclasses (PushService). It binds nothing.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
