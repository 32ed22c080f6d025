/*
 * Sends this device's enrollment, QR login, push transaction replies and MDM validation to the
 * server, each as a POST whose outcome reaches a listener on the main thread. Enrollment and
 * transaction replies follow the same chain: a JSON body is built, a URL is resolved (a supplied
 * URL wins over a built one), and the method, a Date string, the URL path and the body are signed
 * into a Basic Authorization header before enqueueRequest sends the call. QR login sends a Bearer
 * token instead of a signature. MDM validation posts a form-typed payload through its own
 * coroutine. The push token given at construction is shared by all of them: it goes into
 * enrollment bodies and, joined with a request id, keys both the push signature and the TOTP.
 */
package app.push

import android.content.Context
import android.net.Uri
import app.analytics.Converter
import app.analytics.DeviceInfo
import com.bravora.android.sdk.api.models.response.auditLog.AuditLogSa
import com.secureauth.authenticate.mdm.MdmResponse
import com.secureauth.authenticate.network.SaResponse
import java.io.IOException
import java.util.Locale
import json.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import qrcode.QrCode
import qrcode.QrLogin
import totp.TotpGenerator
import util.TextUtil

/**
 * Holds the device info source, the key, sign and encode helper, and the push token used by the
 * request builders; all three are fixed at construction.
 */
class EnrollmentClient(private val deviceInfo: DeviceInfo = DeviceInfo(),
                       private val converter: Converter = Converter(),
                       private val pushToken: String = "")
{

    /**
     * The enrollment code joined to the seed is lowercased with Locale.ROOT so the key does not
     * change with the device language; for example, code "AB" and seed "XY" give key input "abxy".
     * The signed text is the method, date, code, path and body on separate lines. The result
     * "code:signature" is then Base64-encoded. The date and body passed in must be the exact
     * strings sent in the request, or the server-side signature will not match.
     */
    private fun buildEnrollmentAuthorization(enrollmentCode: String, oathSeed: String, date: String, postBody: String, path: String): String
    {
        //Lowercase the enrollment code combined with the oathSeed
        val localOathSeed = (enrollmentCode + oathSeed).toLowerCase(Locale.ROOT)

        //Derive the key bytes from the lowercased value.
        val oathSeedBytes = converter.deriveKey(localOathSeed)

        //Build a data string containing all the request information.
        val dataContent = "POST" + TextUtil.getLineSeparator() + date + TextUtil.getLineSeparator() + enrollmentCode + TextUtil.getLineSeparator() + path + TextUtil.getLineSeparator() + postBody

        //Sign the dataContent with the key bytes.
        val hashPart =  converter.sign(dataContent, oathSeedBytes ?: ByteArray(0))


        //Build the first portion of the authorization header.
        val authorizationData = enrollmentCode + ":" + hashPart

        // Now that we have authorizationData lets base64 encode it.
        val base64Data = converter.encodeBase64(converter.toBytes(authorizationData))

        // The value is used directly as the Authorization header.
        return "Basic $base64Data"
    }

    /**
     * The host and path are fixed; only the prefix varies.
     */
    private fun buildEnrollmentUrl(cloudPrefix: String): String
    {
        //Build the enrollment url
        return "https://" + cloudPrefix + "cloud.mobileid.example/mobileservice/api/v1/deviceEnrollment"
    }

    /**
     * Although the return type is nullable, this never returns null: a null or empty cloudUrl
     * falls back to the built URL, and any other value is returned unchanged.
     */
    private fun resolveEnrollmentUrl(cloudPrefix: String, cloudUrl: String?): String? {
        return if (isUrlEmpty(cloudUrl)) {
            buildEnrollmentUrl(cloudPrefix)
        } else {
            cloudUrl
        }
    }

    /**
     * The body shape depends on whether the QR code carries a services URL. Without one, the flat
     * enrollment JSON is used. With one, the nested device/app JSON is used, which also carries
     * biometric types and the MDM result.
     */
    private fun buildEnrollmentBody(context: Context, qrCode: QrCode, mdmValidated: Boolean): String
    {
        //Build the post body
        val postBody = (if (isUrlEmpty(qrCode.mobileServicesUrl))
        {
            buildEnrollmentJson(
                    deviceType = "Android",
                    enrollmentID = qrCode.enrollmentCode,
                    deviceID = deviceInfo.getDeviceId(context),
                    deviceName = deviceInfo.getDeviceName(context),
                    appID = deviceInfo.getAppId(context),
                    appName = deviceInfo.getAppName(context)
            )
        }
        else
        {
            buildDeviceJson(
                    deviceType = "Android",
                    enrollmentID = qrCode.enrollmentCode,
                    deviceID = deviceInfo.getDeviceId(context),
                    deviceName = deviceInfo.getDeviceName(context),
                    appID = deviceInfo.getAppId(context),
                    appName = deviceInfo.getAppName(context),
                    biometricTypes = deviceInfo.getBiometricTypes(context),
                    mdmValidated = mdmValidated
            )
        }).toString()

        // enroll both sends and signs this exact string, so it must not be rebuilt between the two
        // steps.
        return postBody
    }

    /**
     * buildTransactionJson takes totp before response, so the two arguments appear swapped here to
     * match its parameter order.
     */
    private fun buildTransactionBody(requestId: String, response: String, totp: String, wasNotMe: Boolean, pushTokenUpgrade: String?): String
    {
        //Build the response body
        val responseObject = buildTransactionJson(requestId, totp, response, wasNotMe, pushTokenUpgrade)
        return responseObject.toString()
    }

    private fun buildTransactionJson(requestId: String, totp: String, response: String, wasNotMe: Boolean, pushTokenUpgrade: String?, ): JSONObject
    {
        //Build the jsonObject
        val jsonObject = JSONObject()
        // accumulate on a fresh key behaves like put. A repeated key would become a JSON array,
        // but each key here is set only once.
        jsonObject.accumulate("response", response)
        jsonObject.accumulate("requestId", requestId)

        //Build the json verification object
        val jsonObjectVerification = JSONObject()
        // The code is nested, giving
        // {"response":…,"requestId":…,"verification":{"TOTP":"…"},"wasNotMe":…}.
        jsonObjectVerification.accumulate("TOTP", totp)
        jsonObject.accumulate("verification", jsonObjectVerification)

        //Add wasNotMe
        jsonObject.accumulate("wasNotMe", wasNotMe)

        // The tokenUpgrade key is absent unless a non-blank token is given, so null, "" and "   "
        // all leave it out.
        if (!pushTokenUpgrade.isNullOrBlank()) {
            jsonObject.accumulate("tokenUpgrade", pushTokenUpgrade)
        }

        return jsonObject
    }

    /**
     * Builds a flat body with every field at the top level, including the push token from the
     * constructor.
     */
    private fun buildEnrollmentJson(deviceType: String, enrollmentID: String, deviceID: String, deviceName: String, appID: String, appName: String): JSONObject
    {
        val jsonObject = JSONObject()

        jsonObject.accumulate("enrollmentCode", enrollmentID)
        jsonObject.accumulate("deviceId", deviceID)
        jsonObject.accumulate("deviceName", deviceName)
        jsonObject.accumulate("appId", appID)
        jsonObject.accumulate("appName", appName)
        jsonObject.accumulate("pushToken", pushToken)

        //We need to lowercase the device platform
        val localDeviceType = deviceType.toLowerCase(Locale.getDefault())
        // An input of "Android" is sent as "android"; Locale.getDefault() makes the result follow
        // the device locale.
        jsonObject.accumulate("deviceType", localDeviceType)

        return jsonObject
    }

    /**
     * Builds a nested body: device fields sit under "device", app fields and the MDM flag sit
     * under "app", and the enrollment code stays at the top level. The biometric types are sent as
     * a JSON array.
     */
    private fun buildDeviceJson(    deviceType: String,
                                    enrollmentID: String,
                                    deviceID: String,
                                    deviceName: String,
                                    appID: String,
                                    appName: String,
                                    biometricTypes: Array<String>,
                                    mdmValidated: Boolean): JSONObject
    {
        val jsonObject = JSONObject()
        val jsonDevObject = JSONObject()
        val jsonAppObject = JSONObject()

        jsonDevObject.accumulate("id", deviceID)
        jsonDevObject.accumulate("name", deviceName)
        jsonDevObject.accumulate("pushToken", pushToken)
        jsonDevObject.accumulate("biometricTypes", JSONArray(biometricTypes))

        //We need to lowercase the device platform
        val localDeviceType = deviceType.toLowerCase(Locale.getDefault())
        jsonDevObject.accumulate("type", localDeviceType)

        jsonAppObject.accumulate("id", appID)
        jsonAppObject.accumulate("name", appName)
        jsonAppObject.accumulate("mdmValidationSuccess", mdmValidated)

        jsonObject.accumulate("app", jsonAppObject)
        jsonObject.accumulate("device", jsonDevObject)
        jsonObject.accumulate("enrollmentCode", enrollmentID)

        return jsonObject
    }

    /**
     * Declares the seed format as "Base32String", so the seed passed in is labelled with that
     * format.
     */
    private fun buildQrLoginJson(requestId: String, oathSeed: String): String
    {
        //Build the json with the login data
        val jsonObject = JSONObject()
        jsonObject.accumulate("requestId", requestId)
        jsonObject.accumulate("oathSeedFormat", "Base32String")
        jsonObject.accumulate("oathSeed", oathSeed)

        return jsonObject.toString()
    }

    private fun buildQrLoginUrl(mobileServicesURL: String): String
    {
        // The path is appended with no separator, so mobileServicesURL needs a trailing slash; for
        // example, "x/" gives "x/api/v1/qrlogin".
        return "${mobileServicesURL}api/v1/qrlogin"
    }

    /**
     * The request id becomes the last path segment.
     */
    private fun buildPushAcceptUrl(cloudPrefix: String, requestId: String): String
    {
        //Build the push accept url
        return "https://" + cloudPrefix + "cloud.mobileid.example/mobileservice/api/v1/pushaccept/" + requestId
    }

    /**
     * Uses the same fallback rule as resolveEnrollmentUrl. A supplied callback URL is used as is,
     * without the request id appended.
     */
    private fun resolvePushAcceptUrl(cloudPrefix: String, requestId: String, cloudUrl: String?): String? {
        return if (isUrlEmpty(cloudUrl)) {
            buildPushAcceptUrl(cloudPrefix, requestId)
        } else {
            cloudUrl
        }
    }

    /**
     * The key comes from the request id and push token, lowercased with lowercase(), which is
     * locale-independent. The signed text is method, date, request id and path on separate lines,
     * with the body added as a fifth line only in some cases. "requestId:signature" is then
     * Base64-encoded.
     */
    private fun buildPushAuthorization(requestId: String, date: String, postBody: String, httpMethod: String, path: String): String
    {
        //Derive the key bytes from the lowercased request id and push token.
        val oathSeedBytes = converter.deriveKey((requestId + pushToken).lowercase()) ?: ByteArray(0)

        //Build a data string containing all the request information.
        val dataContent = StringBuilder()
        dataContent.append(httpMethod)
        dataContent.append(TextUtil.getLineSeparator())
        dataContent.append(date)
        dataContent.append(TextUtil.getLineSeparator())
        dataContent.append(requestId)
        dataContent.append(TextUtil.getLineSeparator())
        dataContent.append(path)

        // The body is added only for POST with a non-blank body. A GET or an empty body ends the
        // signed text at the path, with no trailing separator.
        if (("POST" == httpMethod) && postBody.isNotBlank()) {
            dataContent.append(TextUtil.getLineSeparator())
            dataContent.append(postBody)
        }

        //Sign the dataContent with the key bytes.
        val hashPart =  converter.sign(dataContent.toString(), oathSeedBytes)

        //Build the first portion of the authorization header.
        val authorizationData = requestId + ":" + hashPart

        // Now that we have authorizationData lets base64 encode it.
        val base64Data = converter.encodeBase64(converter.toBytes(authorizationData))

        return "Basic $base64Data"
    }

    /**
     * Sends the payload with a Date header but no Authorization header. The listener gets the HTTP
     * success flag and the parsed MDM response.
     */
    fun submitMdmValidation(tokenUrl: String, jsonPayload: String, listener: (success: Boolean, mdmResponse: MdmResponse?) -> Unit)
    {
        val requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), jsonPayload)

        val request = Request.Builder()
                .url(tokenUrl)
                .addHeader("Date", deviceInfo.getHttpDate())
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(requestBody)
                .build()

        // The network call runs on the IO dispatcher; the listener is switched to Main below.
        CoroutineScope(Dispatchers.IO).launch
        {
            //Async
            val result = runCatching {
                val response = httpClient.newCall(request).execute()
                val success = response.isSuccessful
                val json = response.body()?.string()
                val mdmResponse = json?.let { JsonParser.fromJson(it, MdmResponse::class.java) }
                success to mdmResponse
            }.getOrDefault(false to null)

            withContext(Dispatchers.Main)
            {
                listener(result.first, result.second)
            }
        }
    }

    /**
     * Enrolls the device from a scanned QR code: builds the body, signs it with the enrollment
     * code and seed, and posts it.
     */
    fun enroll(context: Context, qrCode: QrCode, mdmValidated: Boolean, listener: ((success: Boolean, saResponse: SaResponse?) -> Unit)?)
    {
        val postBody = buildEnrollmentBody(context, qrCode, mdmValidated)

        //Build the request body
        val enrollmentRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody)

        //Resolve the enrollment url.
        val enrollmentUrl = resolveEnrollmentUrl("", qrCode.mobileServicesUrl)

        // Get the path of the enrollment URL
        val path = Uri.parse(enrollmentUrl).path

        //Build our Authorization header, signing the same date that the Date header sends
        val date = deviceInfo.getHttpDate()
        // One date string feeds both the signature and the Date header. Two separate getHttpDate
        // calls could fall on different seconds and break the signature.
        val authorization = buildEnrollmentAuthorization(
            qrCode.enrollmentCode,
            qrCode.oathSeed,
            date,
            postBody,
            path)

        //Build a request object
        val request = Request.Builder()
            .url(enrollmentUrl)
            .addHeader("Authorization", authorization)
            .addHeader("Accept", "application/json")
            .addHeader("Date", date)
            .addHeader("Content-Type", "application/json")
            .post(enrollmentRequestBody)
            .build()

        // The listener is called later on the main thread.
        enqueueRequest(request, listener)
    }

    /**
     * Authenticates with the QR code's access token as a Bearer header; nothing is signed.
     */
    fun qrLogin(qrCode: QrLogin, seed: String, listener: ((success: Boolean, saResponse: SaResponse?) -> Unit)?)
    {
        //Get the JSON body for the post
        val postBody = buildQrLoginJson(qrCode.requestId, seed)

        //Build the request body
        val qrLoginRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody)

        //Build the url for the login
        val qrLoginURL = buildQrLoginUrl(qrCode.mobileServicesUrl)

        //Build a request object
        val request = Request.Builder()
            .url(qrLoginURL)
            .addHeader("Authorization", "Bearer " + qrCode.accessToken)
            .addHeader("Accept", "application/json")
            .addHeader("Date", deviceInfo.getHttpDate())
            .addHeader("Content-Type", "application/json")
            .post(qrLoginRequestBody)
            .build()

        enqueueRequest(request, listener)
    }

    fun sendTransactionResponse(transactionInfo: AuditLogSa, response: String, wasNotMe: Boolean, newPushToken: String? = null, listener: ((success: Boolean, saResponse: SaResponse?) -> Unit)?)
    {

        // Without a request id, neither the OTP nor the signature can be built.
        val requestId = transactionInfo.requestId
        if (requestId == null) {
            // This failure is reported at once on the calling thread, not on Main, and no request
            // is sent.
            listener?.invoke(false, null)
            return
        }

        //Generate the otp.
        val totpCode = generateOtp(requestId, pushToken)

        //Build the post body
        val postBody = buildTransactionBody(requestId, response, totpCode, wasNotMe, newPushToken)

        //Build the request body
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody)

        // A callback URL from the transaction is used if present; otherwise the URL is built from
        // its cloud prefix. Its path is what gets signed.
        val url = resolvePushAcceptUrl(transactionInfo.cloudPrefix, requestId, transactionInfo.callbackUrl)

        // Get the path of the URL
        val path = Uri.parse(url).path

        // As in enroll, the same date is signed and sent in the header.
        val date = deviceInfo.getHttpDate()
        // The method is passed as "POST", so the JSON body is always included in the signed text.
        val authorization = buildPushAuthorization(requestId, date, postBody, "POST", path)

        //Build a request object
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", authorization)
            .addHeader("Accept", "application/json")
            .addHeader("Date", date)
            .addHeader("Content-Type", "application/json")
            .post(requestBody)
            .build()


        // The listener receives the HTTP success flag and any parsed response.
        enqueueRequest(request, listener)
    }

    /**
     * Success reflects only the HTTP status. saResponse is parsed from any body that came back, so
     * it may be present on failure and null on success with an empty body. An IOException, and a
     * body that breaks off or is not JSON, give a null response.
     */
    private fun enqueueRequest(request: Request, listener: ((success: Boolean, saResponse: SaResponse?) -> Unit)?) {
        CoroutineScope(Dispatchers.IO).launch
        {
            // Only IOException is caught here. A null response later maps to success false.
            val response: Response? =
                    try
                    {
                        httpClient.newCall(request).execute()
                    }
                    catch (e: IOException)
                    {
                        null
                    }

            val saResponse = try
            {
                // The body is read only when a response exists, so a network failure gives a null
                // saResponse.
                response?.body()?.string()?.let { JsonParser.fromJson(it, SaResponse::class.java) }
            }
            catch (e: Exception)
            {
                null
            }

            withContext(Dispatchers.Main)
            {
                // response?.isSuccessful == true turns a null response into false.
                listener?.invoke(response?.isSuccessful == true, saResponse)
            }
        }
    }

    private fun generateOtp(requestId: String, pushToken: String): String
    {
        // Uses the same key input as buildPushAuthorization, the request id followed by the push
        // token, lowercased.
        val otpAuthenticity = (requestId + pushToken).lowercase()
        val decodedSecret = converter.deriveKey(otpAuthenticity)
        // Produces an 8-digit code with a 60-second time step.
        return TotpGenerator.generateSimpleTOTP(decodedSecret, 60, 8)
    }

    /**
     * The getter builds a new client on every access, so each request gets its own client and
     * logging interceptor.
     */
    private val httpClient: OkHttpClient get() {
        val builder = OkHttpClient.Builder()
        val loggingInterceptor = HttpLoggingInterceptor()
        // Only request lines and status codes are logged; headers and bodies carry credentials and seeds
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        return builder.addInterceptor(loggingInterceptor).build()
    }

    private fun isUrlEmpty(cloudUrl: String?): Boolean {
        // Only null and "" count as empty. A whitespace-only URL is used as given.
        return cloudUrl == null || cloudUrl.isEmpty()
    }
}
