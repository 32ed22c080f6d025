/*
 * Delivers JPush broadcasts through TestPush and checks what the app's receiver does with each.
 * Register, connect and command 2005 events send the push token to the server. Messages carrying
 * an operation change app state without posting a notification. Sign-in requests open
 * NotificationActivity when the user is logged in, or post a notification with Accept and Deny
 * actions when not. Each test stores one account whose settings enable tracking, and the answers
 * are checked in the server's pushAnswers.
 */
package com.soldenix.common

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.service.JPushMessageReceiver
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.bravora.mfa.R
import com.soldenix.common.ui.notification.NotificationActivity
import events.PairingEvents
import events.WorkstationEvents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs2.PreferenceStore
import signin.SignInServer
import testsupport.TestPush
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class PushMessageReceiverTest {
    private lateinit var server: SignInServer
    private lateinit var device: SignInServer.Account
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = TestServer.start()
        device = TestServer.storeAccount(server, settings = UserSettingsResponse(isEnableTrack = true))
    }

    @After
    fun tearDown() {
        TestServer.stop(server)
    }

    private fun deliver(event: String, extras: Intent.() -> Unit) = TestPush.deliver(event, extras)

    /**
     * A custom message event whose EXTRA_EXTRA string is the JSON payload.
     */
    private fun push(json: String) = deliver(JPushMessageReceiver.EVENT_MESSAGE) { putExtra(JPushMessageReceiver.EXTRA_EXTRA, json) }

    /**
     * audit_log_id is the key the server looks up in pushRequests, and otp must equal the code
     * stored there for the answer to count.
     */
    private fun request(id: Int, otp: String) =
        """{"title":"Sign in","body":"Sign in to Mail?","otp":"$otp","audit_log_id":$id,"interactive_type":"fido_accept_decline_category"}"""

    @Test
    fun tokenIsSentOnRegisterConnectAndCommand2005() {
        deliver(JPushMessageReceiver.EVENT_REGISTER) { putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, "reg-1") }
        assertEquals("reg-1", device.pushToken)
        // A connect event sends the SDK's current registration ID, not the one delivered above.
        deliver(JPushMessageReceiver.EVENT_CONNECTED) { putExtra(JPushMessageReceiver.EXTRA_CONNECTED, true) }
        assertEquals(JPushInterface.getRegistrationID(app), device.pushToken)
        // Command 2005 with a nonzero error code leaves the token as it was. With error code 0,
        // its message becomes the new token.
        deliver(JPushMessageReceiver.EVENT_COMMAND) { putExtra(JPushMessageReceiver.EXTRA_CMD, 2005); putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, 1); putExtra(JPushMessageReceiver.EXTRA_MSG, "bad") }
        assertEquals(JPushInterface.getRegistrationID(app), device.pushToken)
        deliver(JPushMessageReceiver.EVENT_COMMAND) { putExtra(JPushMessageReceiver.EXTRA_CMD, 2005); putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, 0); putExtra(JPushMessageReceiver.EXTRA_MSG, "reg-2") }
        assertEquals("reg-2", device.pushToken)
    }

    @Test
    fun operationsChangeStateSilently() {
        val emitted = mutableListOf<String>()
        PairingEvents.emailVerified().subscribe { emitted += "email" }
        PairingEvents.devicePaired().subscribe { emitted += "paired" }
        WorkstationEvents.refreshSubject().subscribe { emitted += "workstations" }
        // The unknown operation emits nothing, so only three entries are expected.
        listOf("email_verified", "device_paired", "refresh_workstations", "unknown").forEach { push("""{"operation":"$it"}""") }
        assertEquals(listOf("email", "paired", "workstations"), emitted)

        ItsMeApplication.instance.setUserLoggedIn(true)
        // unpair_device marks the user as logged out.
        push("""{"operation":"unpair_device"}""")
        assertFalse(ItsMeApplication.instance.isUserLoggedIn())

        // location_fetch without the permission uploads nothing; with it, the collected data goes up
        PreferenceStore.setMiranaOptInEnabled(true, "pairing-1")
        // This first push runs without location permission and must upload nothing.
        push("""{"operation":"location_fetch"}""")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        push("""{"operation":"location_fetch"}""")
        // The upload is asynchronous, so the test polls for up to 5000 ms in 20 ms steps. A count
        // of exactly 1 shows the first push sent nothing.
        val deadline = System.currentTimeMillis() + 5000
        while (device.uploads.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1, device.uploads.size)
        // Operation messages post no notification.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
    }

    @Test
    fun loggedInPushOpensTheApprovalScreenWhichAnswersTheServer() {
        ItsMeApplication.instance.setUserLoggedIn(true)
        device.pushRequests["42"] = "123456"
        push(request(42, "123456"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, started.component?.className)
        // Building the screen from the started intent carries its extras, including the code
        // shown.
        val screen = Robolectric.buildActivity(NotificationActivity::class.java, started).setup().get()
        assertEquals("123456", screen.findViewById<TextView>(R.id.notificationOtp).text.toString())
        // Deny sends false for audit id 42 and closes the screen.
        screen.findViewById<Button>(R.id.btnDeny).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("42" to false), device.pushAnswers)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun loggedOutPushPostsANotificationWhoseAcceptAnswersTheServer() {
        // An empty payload posts nothing.
        push("")
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(0, manager.size())

        device.pushRequests["7"] = "654321"
        push(request(7, "654321"))
        val notification: Notification = manager.getNotification(1)
        // Tapping the notification body opens NotificationActivity.
        assertEquals(NotificationActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        assertEquals(listOf("Accept", "Deny"), notification.actions.map { it.title.toString() })
        // Sending the Accept action's PendingIntent stands in for a tap. Afterwards the server
        // holds true and the notification is gone.
        notification.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("7" to true), device.pushAnswers)
        assertNull(manager.getNotification(1))
    }

    @Test
    fun backgroundPushPostsOnTheChannelOfTheInAppSoundAndVibrationSettings() {
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        PreferenceStore.setInAppSound(false)
        PreferenceStore.setInAppVibrate(true)
        push(request(8, "111111"))
        // With sound off and vibration on, the notification goes to the channel named Silent.
        assertEquals("Silent", manager.getNotification(1).channelId)
        PreferenceStore.setInAppSound(true)
        PreferenceStore.setInAppVibrate(false)
        // The second request reuses notification id 1, so the lookup reads its channel, Only
        // Sound.
        push(request(9, "222222"))
        assertEquals("Only Sound", manager.getNotification(1).channelId)
    }
}
