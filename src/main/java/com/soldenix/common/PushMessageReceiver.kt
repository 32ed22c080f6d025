/*
 * Receives push events from the JPush SDK and turns them into push-token updates, in-app events or
 * approval notifications. The registration, connection and command callbacks hand the JPush
 * registration ID to SdkApi as the push token. onMessage parses each custom message from JSON and
 * does one of three things: it dispatches an operation (unpair, location fetch, pairing or
 * workstation events), it opens NotificationActivity directly, or it posts a notification with
 * accept and deny buttons through showNotification or showForcedNotification. Both notification
 * paths share buildNotification, buildNotificationChannel and getChannelName, which map the user's
 * sound and vibration settings to one of four channels. Most other SDK callbacks only log or defer
 * to the superclass.
 */
package com.soldenix.common

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.bravora.android.sdk.api.SdkApi
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.ui.notification.NotificationActivity
import com.soldenix.common.ui.splash.SplashActivity
import com.google.gson.Gson
import device.DeviceWaker
import events.PairingEvents
import events.WorkstationEvents
import location.LocationTracker
import logging.Logger
import security.DeviceSecurity
import settings.AppSettings

class PushMessageReceiver : JPushMessageReceiver() {

    companion object {

        private const val TAG = "JIGUANG-PushReceiver"
    }

    /**
     * These three values are read once, when the receiver instance is created, and are not re-read
     * for each message. In splash mode, operations are skipped, action buttons are never added,
     * and tapping a notification opens SplashActivity.
     */
    private val isSplashMode = AppSettings.isSplashMode()
    private val isVibrationOnly = AppSettings.isVibrationOnly()
    /**
     * This matters only when vibration-only mode is on: in that mode, accept and deny buttons are
     * added only if this is true.
     */
    private val isDeviceSecured = DeviceSecurity.isDeviceSecure(ItsMeApplication.instance.applicationContext)

    /**
     * Builds the channel whose ID and name are both the current getChannelName result, with sound
     * and vibration following the same four cases as buildNotification. A channel's sound and
     * vibration cannot be changed once it exists, so each settings combination gets its own ID,
     * and switching settings moves notifications to a different channel rather than editing the
     * current one.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun buildNotificationChannel(): NotificationChannel {
        val channelID = getChannelName()
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        // IMPORTANCE_HIGH is set here and again in every branch, so all four channels share one
        // importance and differ only in sound and vibration.
        val notificationChannel = NotificationChannel(channelID, channelID, NotificationManager.IMPORTANCE_HIGH)

        when (channelID) {
            "Default" -> {
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableVibration(true)
                // The pattern lists off and on durations in milliseconds: wait 100, vibrate 250,
                // wait 100, vibrate 500.
                notificationChannel.vibrationPattern = longArrayOf(100, 250, 100, 500)
                notificationChannel.shouldVibrate()
                notificationChannel.setSound(ringtoneUri, audioAttributes)
            }
            "Do not disturb" -> {
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableVibration(false)
                // A single zero entry, together with enableVibration(false), gives no vibration at
                // all.
                notificationChannel.vibrationPattern = longArrayOf(0)
                notificationChannel.setSound(null, audioAttributes)
            }
            "Only Sound" -> {
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableVibration(false)
                notificationChannel.vibrationPattern = longArrayOf(0)
                notificationChannel.setSound(ringtoneUri, audioAttributes)
            }
            "Silent" -> {
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableVibration(true)
                notificationChannel.vibrationPattern = longArrayOf(100, 250, 100, 500)
                notificationChannel.setSound(null, audioAttributes)
            }
        }

        return notificationChannel
    }

    /**
     * Shared builder for both notification paths. Below Android O, the sound and vibration set
     * here are what apply; on O and later, the channel from buildNotificationChannel governs them.
     * The caller adds the content intent and any actions.
     */
    private fun buildNotification(title: String, body: String, visibility: Int): NotificationCompat.Builder {
        val context = ItsMeApplication.instance.applicationContext

        // This must produce the same ID as buildNotificationChannel, so that on O and later the
        // notification is posted to the channel created just before notify.
        val channelID = getChannelName()
        val builder = NotificationCompat.Builder(context, channelID)
            .setSmallIcon(R.drawable.ic_itsme_notification)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentTitle(LocalizedStrings.string(context.getString(R.string.app_name)))
            .setColor(ContextCompat.getColor(context, R.color.color_primary_blue))
            .setContentTitle(title)
            .setContentText(body)
            .setVisibility(visibility)

        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        when (channelID) {
            "Default" -> {
                builder.setSound(ringtoneUri)
                builder.setVibrate(longArrayOf(100, 250, 100, 500))
            }
            "Do not disturb" -> {
                builder.setSound(null)
                builder.setVibrate(longArrayOf(0))
            }
            "Only Sound" -> {
                builder.setSound(ringtoneUri)
                builder.setVibrate(longArrayOf(0))
            }
            "Silent" -> {
                builder.setSound(null)
                builder.setVibrate(longArrayOf(100, 250, 100, 500))
            }
        }

        return builder
    }

    /**
     * Maps the two settings to a channel ID. For example, sound on with vibration off gives "Only
     * Sound", and both off gives "Do not disturb". These strings serve as channel ID, channel name
     * and the keys of the when blocks in both builders, so all of them must use identical
     * spellings.
     */
    private fun getChannelName(): String {
        val mSound = AppSettings.isSoundEnabled()
        val mVibration = AppSettings.isVibrationEnabled()

        return if (mSound && mVibration) {
            "Default"
        } else if (mSound && !mVibration) {
            "Only Sound"
        } else if (!mSound && mVibration) {
            "Silent"
        } else {
            "Do not disturb"
        }
    }

    /**
     * Posts a FIDO approval notification. Tapping the body opens NotificationActivity with the
     * audit log ID and OTP, or SplashActivity in splash mode. On O and later, outside splash mode,
     * the notification may also carry Accept and Deny buttons that broadcast to
     * NotificationBroadcastReceiver with PARAM_FIDO_PUSH set to true.
     */
    private fun showNotification(
        auditLogID: String,
        OTP: String,
        title: String,
        body: String
    ) {
        val context = ItsMeApplication.instance.applicationContext

        // The also block binds only to the NotificationActivity branch, so the SplashActivity
        // intent carries no extras.
        val notifyIntent =
            if (isSplashMode) Intent(context, SplashActivity::class.java) else Intent(context, NotificationActivity::class.java).also {
                it.putExtra("PARAM_AUDIT_LOG_ID", auditLogID)
                it.putExtra("PARAM_OTP", OTP)
            }

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntent(notifyIntent)

        // Request code 0 with FLAG_UPDATE_CURRENT means a later push reuses this PendingIntent and
        // replaces its extras, so the activity receives only the newest audit log ID and OTP.
        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // VISIBILITY_PRIVATE hides the body on a secure lock screen.
        val notification = buildNotification(title, body, NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(pendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isSplashMode) {
            var acceptIntent: PendingIntent? = null
            var denyIntent: PendingIntent? = null
            // This is equivalent to !isVibrationOnly || isDeviceSecured. For example,
            // vibration-only mode on with a secure lock gives buttons, while vibration-only mode
            // on without a secure lock gives none, leaving only the tap that opens the app.
            if ((isVibrationOnly && isDeviceSecured) || !isVibrationOnly) {
                // Both broadcasts use request code 0 but differ by action, so they are separate
                // PendingIntents, and FLAG_UPDATE_CURRENT refreshes their extras on each new push.
                acceptIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, NotificationBroadcastReceiver::class.java).also {
                        it.action = "ACTION_ACCEPT"
                        it.putExtra("PARAM_OTP", OTP)
                        it.putExtra("PARAM_AUDIT_LOG_ID", auditLogID)
                        it.putExtra("PARAM_FIDO_PUSH", true)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                denyIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, NotificationBroadcastReceiver::class.java).also {
                        it.action = "ACTION_DENY"
                        it.putExtra("PARAM_OTP", OTP)
                        it.putExtra("PARAM_AUDIT_LOG_ID", auditLogID)
                        it.putExtra("PARAM_FIDO_PUSH", true)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            // Icon 0 is passed for both actions, and their labels are resolved through
            // LocalizedStrings.
            acceptIntent?.let {
                notification.addAction(0, LocalizedStrings.string(context.getString(R.string.push_notification_accept)), it)
            }
            denyIntent?.let {
                notification.addAction(0, LocalizedStrings.string(context.getString(R.string.push_notification_deny)), it)
            }
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every post, so one exists for the current settings before
            // notify runs.
            notificationManager.createNotificationChannel(buildNotificationChannel())
        }

        // The fixed ID 1 makes each new push replace the previous notification from either path
        // instead of stacking.
        notificationManager.notify(1, notification.build())
    }


    /**
     * Follows the same flow as showNotification, except that both action broadcasts carry
     * PARAM_FORCE_ACCEPT_DENY_ACTION set to isMandatory instead of PARAM_FIDO_PUSH. It handles
     * every interactive type except the FIDO one, and every interactive push in splash mode.
     */
    private fun showForcedNotification(
        auditLogID: String,
        OTP: String,
        title: String,
        body: String,
        isMandatory: Boolean
    ) {
        val context = ItsMeApplication.instance.applicationContext

        val notifyIntent =
            if (isSplashMode) Intent(context, SplashActivity::class.java) else Intent(context, NotificationActivity::class.java).also {
                it.putExtra("PARAM_OTP", OTP)
                it.putExtra("PARAM_AUDIT_LOG_ID", auditLogID)
            }

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntent(notifyIntent)

        val pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = buildNotification(title, body, NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(pendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isSplashMode) {
            var acceptIntent: PendingIntent? = null
            var denyIntent: PendingIntent? = null
            if ((isVibrationOnly && isDeviceSecured) || !isVibrationOnly) {
                acceptIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, NotificationBroadcastReceiver::class.java).also {
                        it.action = "ACTION_ACCEPT"
                        it.putExtra("PARAM_OTP", OTP)
                        it.putExtra("PARAM_AUDIT_LOG_ID", auditLogID)
                        it.putExtra("PARAM_FORCE_ACCEPT_DENY_ACTION", isMandatory)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                denyIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(context, NotificationBroadcastReceiver::class.java).also {
                        it.action = "ACTION_DENY"
                        it.putExtra("PARAM_OTP", OTP)
                        it.putExtra("PARAM_AUDIT_LOG_ID", auditLogID)
                        it.putExtra("PARAM_FORCE_ACCEPT_DENY_ACTION", isMandatory)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            acceptIntent?.let {
                notification.addAction(0, LocalizedStrings.string(context.getString(R.string.push_notification_accept)), it)
            }
            denyIntent?.let {
                notification.addAction(0, LocalizedStrings.string(context.getString(R.string.push_notification_deny)), it)
            }
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(buildNotificationChannel())
        }

        // Shares ID 1 with showNotification, so a forced request replaces a pending FIDO request
        // and the other way round.
        notificationManager.notify(1, notification.build())
    }

    /**
     * Called only for the location-fetch operation in onMessage, which never happens in splash
     * mode.
     */
    private fun handleLocationFetch() {
        // Fetching needs both the app's location setting and the runtime permission. If either is
        // missing, tracking is stopped instead.
        val isLocationPermissionProvided = AppSettings.locationSettings().isEnabled() && AppSettings.hasLocationPermission()

        if (isLocationPermissionProvided) {
            // The data collected so far is uploaded, then tracking restarts from a clean state.
            LocationTracker.uploadBehaviouralData(ItsMeApplication.instance.applicationContext)
            LocationTracker.restart()
        } else {
            LocationTracker.stop()
        }
    }

    /**
     * The registration ID is read only while connected, and an empty ID is never sent. When not
     * connected, the log line shows an empty ID.
     */
    override fun onConnected(context: Context, connected: Boolean) {
        var registrationID = ""

        if (connected) {
            registrationID = JPushInterface.getRegistrationID(context)

            if (registrationID.isNotEmpty()) {
                SdkApi.updatePushToken(registrationID)
            }

        }

        Log.e(TAG, "[onConnected] $connected $registrationID")
    }

    /**
     * This and the other operator-result overrides only defer to the superclass.
     */
    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage)
    }

    override fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onCheckTagOperatorResult(context, jPushMessage)
    }

    override fun onCommandResult(context: Context, cmdMessage: CmdMessage) {
        Log.e(TAG, "[onCommandResult] $cmdMessage")
        // Only a successful result (errorCode 0) with command 2005 has its msg passed on as the
        // push token; every other command is only logged.
        if (cmdMessage.errorCode == 0 && cmdMessage.cmd == 2005)
            SdkApi.updatePushToken(cmdMessage.msg)
    }

    override fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onMobileNumberOperatorResult(context, jPushMessage)
    }

    /**
     * Button presses are identified by the SDK's action extra and logged. No branch acts on them
     * beyond logging.
     */
    override fun onMultiActionClicked(context: Context, intent: Intent) {
        Log.e(TAG, "[onMultiActionClicked] 用户点击了通知栏按钮")

        val bundle = intent.extras
        val nActionExtra = bundle!!.getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA")

        if (nActionExtra == null) {
            Log.d(TAG, "ACTION_NOTIFICATION_CLICK_ACTION nActionExtra is null")
            return
        }

        when (nActionExtra) {
            "my_extra1" -> Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮一")
            "my_extra2" -> Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮二")
            "my_extra3" -> Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮三")
            else -> Log.e(TAG, "[onMultiActionClicked] 用户点击通知栏按钮未定义")
        }
    }

    override fun onNotificationSettingsCheck(context: Context, isOn: Boolean, source: Int) {
        super.onNotificationSettingsCheck(context, isOn, source)
        Log.e(TAG, "[onNotificationSettingsCheck] isOn:$isOn,source:$source")
    }

    override fun onNotifyMessageArrived(context: Context, notifyMessage: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageArrived] $notifyMessage")
    }

    /**
     * Entry point for custom messages. The JSON in message.extra is parsed into
     * JPushCustomMessageData, and nothing is acted on until SdkApi is initialized.
     */
    override fun onMessage(context: Context, message: CustomMessage) {
        Log.e(TAG, "[onMessage] $message")

        val customMessageData = Gson().fromJson(message.extra, JPushCustomMessageData::class.java)

        Log.e(TAG, "[onMessage] $customMessageData")

        // This check runs after parsing and logging, so a push that arrives before the SDK is
        // initialized is logged and then dropped.
        if (!SdkApi.isInitialized()) return

        Logger.e("Push notification received")

        // Gson yields null for an empty payload, and such a message is ignored.
        if (customMessageData != null) {
            val auditLogID = customMessageData.audit_log_id.toString()
            val OTP = customMessageData.otp
            // Only this interactive type marks a forced request as mandatory; any other type,
            // including null, gives false.
            val isMandatory = customMessageData.interactive_type == "force_push_accept_decline_category"

            // Outside splash mode, a message with an operation is handled as a command and never
            // shown, and unknown operations are ignored. In splash mode, the operation is skipped
            // and the message falls through to the interactive checks.
            if (!isSplashMode && customMessageData.operation != null) {
                when(customMessageData.operation) {
                    PushOperation.UNPAIR_DEVICE.type -> {
                        // Only the logged-in flag is cleared here; nothing else is reset.
                        if (ItsMeApplication.instance.isUserLoggedIn()) {
                            ItsMeApplication.instance.setUserLoggedIn(false)
                        }
                    }
                    PushOperation.LOCATION_FETCH.type -> {
                        handleLocationFetch()
                    }
                    PushOperation.EMAIL_VERIFIED.type -> {
                        PairingEvents.emailVerified().onNext(true)
                    }
                    PushOperation.DEVICE_PAIRED.type -> {
                        PairingEvents.devicePaired().onNext(true)
                    }
                    PushOperation.REFRESH_WORKSTATIONS.type -> {
                        WorkstationEvents.refreshSubject().onNext(true)
                    }
                    else -> {}
                }
                return
            } else {
                // For an interactive request outside splash mode, a logged-in user gets the
                // approval screen opened directly; otherwise a notification is posted.
                if (!isSplashMode && customMessageData.interactive_type != null) {
                    if (ItsMeApplication.instance.isUserLoggedIn()) {
                        Logger.d("Message data payload: $customMessageData")
                        // Waking and unlocking run before startActivity, so the screen is on when
                        // NotificationActivity starts.
                        DeviceWaker.wakeUpScreen(context)
                        DeviceWaker.unlockScreen(context)

                        val notifyIntent = Intent(context, NotificationActivity::class.java)
                        notifyIntent.putExtra("PARAM_AUDIT_LOG_ID", auditLogID)
                        notifyIntent.putExtra("PARAM_OTP", OTP)
                        // NEW_TASK is required because the start comes from a receiver context
                        // rather than an activity. CLEAR_TOP clears activities above an existing
                        // NotificationActivity instead of stacking another one.
                        notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        context.startActivity(notifyIntent)
                    } else {
                        //show notification
                        if (customMessageData.interactive_type == "fido_accept_decline_category") {
                            showNotification(auditLogID, OTP, customMessageData.title, customMessageData.body)
                        } else {
                            showForcedNotification(auditLogID, OTP, customMessageData.title, customMessageData.body, isMandatory)
                        }
                    }
                } else {
                    // In splash mode, interactive pushes are shown only while there is an active
                    // session, and messages without an interactive type are dropped.
                    if (isSplashMode && ItsMeApplication.instance.hasActiveSession()) {
                        if (customMessageData.interactive_type != null) {
                            showForcedNotification(auditLogID, OTP, customMessageData.title, customMessageData.body, isMandatory)
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same token path as onConnected, and an empty registration ID is skipped.
     */
    override fun onRegister(context: Context, registrationId: String) {
        Log.e(TAG, "[onRegister] $registrationId")
        if (registrationId.isNotEmpty())
            SdkApi.updatePushToken(registrationId)
    }

    override fun onNotifyMessageDismiss(context: Context, message: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageDismiss] $message")
    }

    override fun onNotifyMessageOpened(context: Context, notifyMessage: NotificationMessage) {
        Log.e(TAG, "[onNotifyMessageOpened] $notifyMessage")
    }

    override fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onTagOperatorResult(context, jPushMessage)
    }
}
