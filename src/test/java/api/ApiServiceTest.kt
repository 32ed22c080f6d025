/*
 * Runs ApiService and SdkApi calls end to end against an in-process SignInServer. Each test starts
 * a server and stores one paired account whose server-side record, device, it seeds beforehand and
 * inspects afterwards; tearDown stops the server. Requests go through the real client, and the
 * assertions read both the typed result and the server's state, covering profile fetch and its
 * cache, signed secure requests, errors emitted on ApiService.errors, policies, sessions, push
 * answers, the pairing steps, scheduled fetches, and switching and unpairing accounts.
 */
package api

import com.bravora.android.sdk.api.SdkApi
import com.bravora.android.sdk.api.errors.ErrorType
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.android.sdk.api.models.BehavioralTypes
import com.bravora.android.sdk.api.models.MiranaMeta
import com.bravora.android.sdk.api.models.PolicyOptions
import com.bravora.android.sdk.api.models.request.UserBehavioralRequest
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.soldenix.common.database.Database
import com.soldenix.common.ui.fingerprint.SecureRequest
import data.AccountRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import requests.RequestPair
import signin.SignInServer
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private lateinit var server: SignInServer
    private lateinit var device: SignInServer.Account

    @Before
    fun setUp() {
        server = TestServer.start()
        // The nanoTime suffix gives each test its own pairing uid.
        device = TestServer.storeAccount(server, "pairing-${System.nanoTime()}")
    }

    @After
    fun tearDown() {
        TestServer.stop(server)
    }

    /**
     * Signs an empty JSON body for the current account, so an account must be stored. The
     * timestamp defaults to now; a test passes an older one to get a clock error.
     */
    private fun secure(timestamp: Long = System.currentTimeMillis()) =
        SecureRequest(ApiService.currentAccount()!!.pairingUid(), "{}", timestamp)

    @Test
    fun profileIsFetchedAndPhoneRemovalShowsInTheNextFetch() {
        device.firstName = "Ada"
        device.emails += SignInServer.Email("ada@example.com", true)
        device.phone = "+15550100"
        // blockingGet waits for the single result, so each later assertion sees the server's state
        // after the call.
        val profile = ApiService.fetchUserProfile().blockingGet()
        // A live answer is not marked cached; the stopped-server test below expects the opposite.
        assertTrue(profile.isSuccessful && !profile.isCached)
        assertEquals("Ada", profile.data().firstName)
        assertEquals("ada@example.com", profile.data().emails.single().email)
        assertEquals("+15550100", profile.data().phoneNumber)

        assertTrue(ApiService.deletePhoneNumber(RequestPair(Unit, secure())).blockingGet().data().success)
        // After removal the next fetch reports the phone as an empty string.
        assertEquals("", ApiService.fetchUserProfile().blockingGet().data().phoneNumber)

        // A second removal is refused with the server's message, as PhoneRemovalResultCallback shows it.
        val refused = ApiService.deletePhoneNumber(RequestPair(Unit, secure())).blockingGet()
        // A refused call still carries data: success is false and message holds the server's text.
        assertFalse(refused.isSuccessful || refused.data().success)
        assertEquals("No phone number to remove", refused.data().message)
        assertEquals(ErrorType.Refused, refused.error.errorType())
    }

    @Test
    fun secureRequestWithADistantClockIsClockNotSynced() {
        // Subscribing before the request captures the error that ApiService emits on errors;
        // single() also proves that exactly one was emitted.
        val seen = ApiService.errors.test()
        // 3_600_000 ms puts the request timestamp one hour in the past.
        val result = ApiService.deleteSecurityQuestion(RequestPair(Unit, secure(System.currentTimeMillis() - 3_600_000))).blockingGet()
        assertEquals(ErrorType.ClockNotSynced, result.error.errorType())
        assertEquals(ErrorType.ClockNotSynced, seen.values().single().errorType())
    }

    @Test
    fun setPolicyIsStoredByTheServer() {
        // The policy is keyed by the id "-1". The server stores timeLimitedAction under the
        // snake_case name time_limited_action, which the assertion reads back.
        val options = PolicyOptions().apply { timeLimitedEnabled = true; timeLimitedAction = "accept"; applicationType = "credential_provider" }
        assertTrue(ApiService.instance.setPolicy("-1", options).blockingGet().isSuccessful)
        assertEquals("accept", device.policies["-1"]!!["time_limited_action"].asString)
    }

    @Test
    fun sessionIsSignedOutOnceAndPushTokenIsSent() {
        device.sessions += "ticket-1"
        assertTrue(SdkApi.SessionApi.deleteSession("ticket-1").blockingGet().isSuccessful)
        assertTrue(device.sessions.isEmpty())
        // A second sign-out of the same ticket fails with the server's message rather than
        // succeeding again.
        assertEquals("This session is already signed out", SdkApi.SessionApi.deleteSession("ticket-1").blockingGet().error.message)

        // There is no blockingGet here, so the next line passes only if the token reaches the
        // server before updatePushToken returns.
        SdkApi.updatePushToken("registration-1")
        assertEquals("registration-1", device.pushToken)
    }

    @Test
    fun pushRequestIsAnsweredOnlyWithItsOtp() {
        // pushRequests maps an audit id to its expected code. A wrong code is refused. The right
        // code with false is stored as a decline.
        device.pushRequests["42"] = "123456"
        assertEquals("The code does not match", SdkApi.answerPush("42", "000000", true).blockingGet().error.message)
        assertTrue(SdkApi.answerPush("42", "123456", false).blockingGet().isSuccessful)
        assertEquals(false, device.pushAnswers["42"])
    }

    @Test
    fun kbaAndPhoneStepsOfThePairFlow() {
        // The test uses the second question, so the server must offer at least two.
        val questions = ApiService.securityQuestions().blockingGet().data()
        assertTrue(ApiService.answerSecurityQuestion(questions[1], "Paris").blockingGet().isSuccessful)
        assertEquals(questions[1].question, device.question)

        assertTrue(ApiService.addPhoneNumber("+15550199").blockingGet().isSuccessful)
        assertFalse(ApiService.confirmPhoneNumber("wrong").blockingGet().isSuccessful)
        // phoneCode is the code the server issued for addPhoneNumber; the wrong code before it
        // must not confirm the number.
        assertTrue(ApiService.confirmPhoneNumber(device.phoneCode!!).blockingGet().isSuccessful)
        assertEquals("+15550199", device.phone)
    }

    @Test
    fun locationFetchScheduleAndBehaviouralUpload() {
        // A fetch counts as needed until one is scheduled, and no longer after.
        assertTrue(ApiService.isFetchNeeded())
        ApiService.scheduleFetch(15, "2026-12-15T10:00:00Z", "location_fetch", true).blockingGet()
        assertFalse(ApiService.isFetchNeeded())
        assertEquals("location_fetch", device.fetches.single()["type"].asString)

        // Exactly one refresh is counted, so the upload did not refresh the session again on its
        // own.
        ApiService.refreshSession().blockingGet()
        val request = UserBehavioralRequest(BehavioralTypes(emptyList(), listOf(mapOf("lat" to 1.5)), emptyList()), "csrf", MiranaMeta())
        assertTrue(ApiService.uploadBehaviouralData(request).blockingGet().isSuccessful)
        assertEquals(1, device.sessionRefreshes)
        assertEquals("csrf", device.uploads.single()["csrf_token"].asString)
    }

    @Test
    fun stoppedServerGivesNoConnectionAndTheCachedProfile() {
        // This first fetch fills the cache that the offline fetch below returns.
        ApiService.fetchUserProfile().blockingGet()
        server.stop()
        val seen = ApiService.errors.test()
        val removal = ApiService.deletePhoneNumber(RequestPair(Unit, secure())).blockingGet()
        assertEquals(ErrorType.NoConnection, removal.error.errorType())
        assertFalse(removal.data().success)
        val profile = ApiService.fetchUserProfile().blockingGet()
        assertTrue(profile.isSuccessful && profile.isCached)
        // Two NoConnection errors: one from the removal and one from the profile fetch, even
        // though the fetch still succeeds from the cache.
        assertEquals(2, seen.values().count { it.errorType() == ErrorType.NoConnection })
    }

    @Test
    fun storedAccountsAreCountedSwitchedAndUnpaired() {
        val first = ApiService.currentAccount()!!
        // Storing a second account raises the count to 2, and userSettings then shows this
        // account's settings.
        TestServer.storeAccount(server, "pairing-b", UserSettingsResponse(requireSecureStorage = true))
        assertEquals(2, Database.observeAccountCount().blockingFirst())
        assertEquals(true, ApiService.instance.userSettings?.requireSecureStorage)

        // setPairingUid switches back, and AccountRepository.flow emits the first account again.
        ApiService.setPairingUid(first.pairingUid())
        assertEquals(first.pairingUid(), runBlocking { AccountRepository.flow.first() }!!.pairingUid())

        // The server records the unpaired uid. A later fetch for that account is refused as not
        // paired.
        assertTrue(ApiService.unpair(first).blockingGet().isSuccessful)
        assertEquals(listOf(first.pairingUid()), server.unpaired)
        assertEquals("This device is not paired", ApiService.fetchUserProfile().blockingGet().error.message)
    }

    @Test
    fun noAccountIsAnErrorNotACrash() {
        // With no account stored, the fetch resolves with a NO_ACCOUNT error code instead of
        // throwing.
        AccountRepository.deleteAll()
        assertEquals(ItsMeError.NO_ACCOUNT, ApiService.fetchUserProfile().blockingGet().error.errorCode())
    }
}
