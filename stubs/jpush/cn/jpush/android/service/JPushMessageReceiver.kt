// Stand-in for JPush's Android client (cn.jpush.android), which no registry here serves: only the
// members the app uses. A delivered broadcast (ACTION, with EXTRA_EVENT and that event's extras) is
// handed to the callback of its event, as JPush's service would.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "cn.jpush.android.intent.RECEIVER_MESSAGE"
        const val EXTRA_EVENT = "cn.jpush.android.EVENT"
        const val EVENT_MESSAGE = "message"
        const val EVENT_REGISTER = "register"
        const val EVENT_CONNECTED = "connected"
        const val EVENT_COMMAND = "command"
        const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"
        const val EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID"
        const val EXTRA_CONNECTED = "cn.jpush.android.CONNECTION_CHANGE"
        const val EXTRA_CMD = "cmd"
        const val EXTRA_ERROR_CODE = "errorCode"
        const val EXTRA_MSG = "msg"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only these four events reach callbacks, and an unknown event does nothing. Real JPush
        // also calls the notification, alias, tag and mobile number callbacks below, which this
        // onReceive never calls.
        when (intent.getStringExtra(EXTRA_EVENT)) {
            EVENT_MESSAGE -> onMessage(context, CustomMessage(intent.getStringExtra(EXTRA_EXTRA)))
            EVENT_REGISTER -> onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID).orEmpty())
            EVENT_CONNECTED -> onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false))
            EVENT_COMMAND -> onCommandResult(context, CmdMessage(intent.getIntExtra(EXTRA_CMD, 0),
                intent.getIntExtra(EXTRA_ERROR_CODE, 0), intent.getStringExtra(EXTRA_MSG).orEmpty()))
        }
    }

    open fun onMessage(context: Context, message: CustomMessage) {}
    open fun onRegister(context: Context, registrationId: String) {}
    open fun onConnected(context: Context, connected: Boolean) {}
    open fun onCommandResult(context: Context, cmdMessage: CmdMessage) {}
    open fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {}
    open fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage) {}
    open fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {}
    open fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage) {}
    open fun onMultiActionClicked(context: Context, intent: Intent) {}
    open fun onNotificationSettingsCheck(context: Context, isOn: Boolean, source: Int) {}
    open fun onNotifyMessageArrived(context: Context, notifyMessage: NotificationMessage) {}
    open fun onNotifyMessageOpened(context: Context, notifyMessage: NotificationMessage) {}
    open fun onNotifyMessageDismiss(context: Context, message: NotificationMessage) {}
}
