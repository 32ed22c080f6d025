// Shared test helper: starts the sign-in server stand-in (stubs/server, signin.SignInServer) and stores a
// current account pointing at it, through the same store the app reads (data.AccountRepository).
//   val server = TestServer.start()                      // in @Before; TestServer.stop(server) in @After
//   val device = TestServer.storeAccount(server)         // the stand-in's state for that device
//   device.phone = "+15550100"; ... ApiService.x() ...; assertEquals(..., device.phone)
// Pass settings = UserSettingsResponse(isEnableTrack = true, ...) for the flags the screens read.
package testsupport

import com.bravora.android.sdk.api.SdkApi
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import data.AccountRepository
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.robolectric.RuntimeEnvironment
import signin.SignInServer

object TestServer {
    /** Starts the stand-in; the app's io work runs on the calling thread until [stop]. */
    fun start(): SignInServer {
        // With io work run inline, a call's request and answer finish before it returns, so tests
        // can assert on server state right after it.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        return SignInServer.start()
    }

    fun stop(server: SignInServer) {
        server.stop()
        // reset clears every RxJava plugin hook, not only the io handler that start set.
        RxJavaPlugins.reset()
    }

    fun storeAccount(
        server: SignInServer,
        pairingUid: String = "pairing-1",
        settings: UserSettingsResponse = UserSettingsResponse()
    ): SignInServer.Account {
        SdkApi.initialize(RuntimeEnvironment.getApplication())
        // With the default uid the account has user id user-pairing-1 and credential
        // credential-pairing-1, and it points the app at this server's endpoint.
        AccountRepository.save(ItsMeAccount("user-$pairingUid", pairingUid, "credential-$pairingUid", settings, server.endpoint))
        // pair returns the Account the server already holds for that uid, so storing the same uid
        // twice gives the same object.
        return server.pair(pairingUid)
    }
}
