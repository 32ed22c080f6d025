package api

import android.content.Context
import com.bravora.android.sdk.api.SdkApi
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.bravora.android.sdk.api.errors.ErrorType
import com.bravora.android.sdk.api.errors.ItsMeError
import com.bravora.android.sdk.api.models.PolicyOptions
import com.bravora.android.sdk.api.models.request.ConfirmPhoneNumberV10Request
import com.bravora.android.sdk.api.models.request.UserBehavioralRequest
import com.bravora.android.sdk.api.models.request.UserProfileRequest
import com.bravora.android.sdk.api.models.response.BaseResponse
import com.bravora.android.sdk.api.models.response.QuestionResponse
import com.bravora.android.sdk.api.models.response.UserProfileResponse
import com.bravora.android.sdk.api.models.response.UserSettingsResponse
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.soldenix.common.ui.fingerprint.SecureRequest
import data.AccountRepository
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import requests.RequestPair
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The app's calls to the sign-in server: JSON (Gson) over HTTP to the current account's endpoint, the
 * account named by the X-Pairing-Uid header. Each call gives one ApiResult and never fails the Single.
 */
object ApiService {
    val instance get() = this

    /** Connection, clock and server errors of every call, for the screen in front (BaseActivity). */
    val errors: PublishSubject<ItsMeError> = PublishSubject.create()

    private val gson = Gson()

    /** The last profile fetched per pairing uid, served (cached) while the server cannot be reached. */
    private val profiles = mutableMapOf<String, UserProfileResponse>()

    fun currentAccount(): ItsMeAccount? = AccountRepository.current()

    val userSettings: UserSettingsResponse?
        get() = currentAccount()?.userSettings()

    fun setPairingUid(uid: String) = AccountRepository.setCurrent(uid)

    fun fetchUserProfile(): Single<ApiResult<UserProfileResponse>> = Single.fromCallable {
        val account = currentAccount()
        val key = account?.pairingUid().orEmpty()
        val result = send<UserProfileResponse>(account, "GET", "profile", null, UserProfileResponse::class.java)
        val cached = profiles[key]
        when {
            result.isSuccessful -> result.also { profiles[key] = it.data() }
            cached != null && result.error.errorType() == ErrorType.NoConnection -> ApiResult.cached(cached, result.error)
            else -> result
        }
    }.subscribeOn(Schedulers.io())

    fun setPolicy(applicationId: String, options: PolicyOptions): Single<ApiResult<BaseResponse>> =
        post("policies", mapOf("application_id" to applicationId, "options" to options))

    fun updateName(request: RequestPair<UserProfileRequest, SecureRequest>): Single<ApiResult<BaseResponse>> =
        post("profile/name", mapOf("name" to request.first, "secure" to request.second))

    fun requestSecureEmail(secureRequest: SecureRequest, email: String): Single<ApiResult<BaseResponse>> =
        post("profile/email", mapOf("email" to email, "secure" to secureRequest))

    fun deleteEmail(request: RequestPair<String, SecureRequest>): Single<ApiResult<BaseResponse>> =
        post("profile/email/delete", mapOf("email" to request.first, "secure" to request.second))

    fun resendEmailVerification(email: String): Single<ApiResult<BaseResponse>> =
        post("profile/email/resend", mapOf("email" to email))

    fun deletePhoneNumber(request: RequestPair<Unit, SecureRequest>): Single<ApiResult<BaseResponse>> =
        post("profile/phone/delete", mapOf("secure" to request.second))

    fun deleteSecurityQuestion(request: RequestPair<Unit, SecureRequest>): Single<ApiResult<BaseResponse>> =
        post("profile/question/delete", mapOf("secure" to request.second))

    /** Adds [phoneNumber] to the profile, unconfirmed: the server texts it a code for [confirmPhoneNumber]. */
    fun addPhoneNumber(phoneNumber: String): Single<ApiResult<BaseResponse>> =
        post("profile/phone", ConfirmPhoneNumberV10Request(phoneNumber, null))

    fun confirmPhoneNumber(code: String): Single<ApiResult<BaseResponse>> =
        post("profile/phone/confirm", ConfirmPhoneNumberV10Request(null, code))

    fun securityQuestions(): Single<ApiResult<List<QuestionResponse>>> =
        call("GET", "kba/questions", null, object : TypeToken<List<QuestionResponse>>() {}.type)

    fun answerSecurityQuestion(question: QuestionResponse, answer: String): Single<ApiResult<BaseResponse>> =
        post("kba/answer", mapOf("question_id" to question.id, "answer" to answer))

    /**
     * Asks the server to send a [type] push at [date] (ISO 8601), then every [interval] minutes when
     * [repeat]. While a repeating schedule is on record and not overdue, [isFetchNeeded] is false.
     */
    fun scheduleFetch(interval: Int, date: String, type: String, repeat: Boolean): Single<ApiResult<BaseResponse>> =
        post<BaseResponse>("fetch/schedule", mapOf("interval" to interval, "date" to date, "type" to type, "repeat" to repeat))
            .doOnSuccess { result ->
                val account = currentAccount()
                if (result.isSuccessful && repeat && account != null) fetchPrefs().edit()
                    .putLong(account.pairingUid(), System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(interval + 1L)).apply()
            }

    fun isFetchNeeded(): Boolean {
        val account = currentAccount() ?: return false
        return fetchPrefs().getLong(account.pairingUid(), 0L) < System.currentTimeMillis()
    }

    fun refreshSession(): Single<ApiResult<BaseResponse>> = post("session/refresh", emptyMap<String, String>())

    fun uploadBehaviouralData(request: UserBehavioralRequest): Single<ApiResult<BaseResponse>> = post("behavioral", request)

    /** Tells [account]'s server that this device leaves it (the account stays stored). */
    fun unpair(account: ItsMeAccount): Single<ApiResult<BaseResponse>> =
        Single.fromCallable { send<BaseResponse>(account, "POST", "device/unpair", emptyMap<String, String>(), BaseResponse::class.java) }
            .subscribeOn(Schedulers.io())

    private fun fetchPrefs() = SdkApi.context().getSharedPreferences("location_fetch", Context.MODE_PRIVATE)

    internal fun <T> post(path: String, body: Any): Single<ApiResult<T>> =
        call("POST", path, body, BaseResponse::class.java)

    private fun <T> call(method: String, path: String, body: Any?, type: Type): Single<ApiResult<T>> =
        Single.fromCallable { send<T>(currentAccount(), method, path, body, type) }.subscribeOn(Schedulers.io())

    private fun <T> send(account: ItsMeAccount?, method: String, path: String, body: Any?, type: Type): ApiResult<T> {
        val result: ApiResult<T> = try {
            if (account == null) return failure(type, ItsMeError(ItsMeError.NO_ACCOUNT, "No account is paired"))
            val connection = URL(account.endpoint.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.requestMethod = method
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Pairing-Uid", account.pairingUid())
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            when (status) {
                in 200..299 -> ApiResult.success(gson.fromJson<T>(text, type))
                in 400..499 -> {
                    // A refusal: {"success": false, "message": "...", "code": "-0002"?}
                    val refusal = gson.fromJson(text, Refusal::class.java)
                    failure(type, ItsMeError(refusal.code ?: ItsMeError.REFUSED, refusal.message))
                }
                else -> failure(type, ItsMeError(ItsMeError.NETWORK, "The server answered $status", status))
            }
        } catch (e: IOException) {
            failure(type, ItsMeError(ItsMeError.NO_CONNECTION, "The server cannot be reached"))
        } catch (e: JsonParseException) {
            failure(type, ItsMeError(ItsMeError.NETWORK, "The server's answer cannot be read"))
        }
        result.error?.takeIf { it.errorType() != ErrorType.Refused }?.let(errors::onNext)
        return result
    }

    /** A failure without a usable body: BaseResponse calls still get a data() saying why. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> failure(type: Type, error: ItsMeError): ApiResult<T> =
        ApiResult.failure(if (type == BaseResponse::class.java) BaseResponse(false, error.message) as T else null, error)

    private class Refusal(val message: String = "", val code: String? = null)
}
