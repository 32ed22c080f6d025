// STAND-IN: this is not the maker's sign-in server. It is a plain in-memory stand-in of it for tests and
// local runs: an HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 at a free port chosen at start,
// answering exactly the endpoints api.ApiService and SdkApi call, JSON in and out, for the devices paired
// with pair(uid) (the X-Pairing-Uid header names the device). Refusals are HTTP 400/401/404 with
// {"success": false, "message": ...} (and "code": "-0002" when the device clock is off). State is kept in
// [accounts] and [unpaired] for tests to read and set. `main` runs it alone and prints its endpoint.
package signin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class SignInServer private constructor(private val http: HttpServer) {
    val endpoint = "http://127.0.0.1:${http.address.port}"

    class Email(val email: String, var confirmed: Boolean = false)
    class Question(val id: String, val question: String)

    /** What the server holds for one paired device. */
    class Account {
        var firstName = ""
        var lastName = ""
        val emails = mutableListOf<Email>()
        var phone = ""
        var phoneConfirmed = false
        var question = ""
        var phoneCode: String? = null
        val kbaAnswers = mutableMapOf<String, String>()
        /** application id -> the options last set */
        val policies = mutableMapOf<String, JsonObject>()
        /** tickets of the open web sessions */
        val sessions = mutableSetOf<String>()
        var pushToken: String? = null
        /** pending sign-in requests: audit log id -> otp */
        val pushRequests = mutableMapOf<String, String>()
        /** answered sign-in requests: audit log id -> accepted */
        val pushAnswers = mutableMapOf<String, Boolean>()
        val fetches = mutableListOf<JsonObject>()
        val uploads = mutableListOf<JsonObject>()
        var sessionRefreshes = 0
    }

    val accounts = ConcurrentHashMap<String, Account>()
    val unpaired = mutableListOf<String>()
    val questions = listOf(
        Question("q1", "What was the name of your first pet?"),
        Question("q2", "In which city were you born?"),
        Question("q3", "What was your first car?")
    )
    private val gson = Gson()

    fun pair(pairingUid: String): Account = accounts.getOrPut(pairingUid) { Account() }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uid = exchange.requestHeaders.getFirst("X-Pairing-Uid").orEmpty()
        val text = exchange.requestBody.reader().readText()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val account = accounts[uid]
        val (status, answer) = try {
            if (account == null) 401 to refusal("This device is not paired")
            else synchronized(account) { answer(account, uid, exchange.requestURI.path.removePrefix("/"), body) }
        } catch (e: RuntimeException) {
            500 to refusal("Server error: $e")
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun refusal(message: String, code: String? = null) = mapOf("success" to false, "message" to message, "code" to code)

    private fun answer(a: Account, uid: String, path: String, body: JsonObject): Pair<Int, Any> {
        fun done(message: String) = 200 to mapOf("success" to true, "message" to message)
        fun refuse(message: String, code: String? = null) = 400 to refusal(message, code)
        fun str(o: JsonObject, key: String) = o[key]?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        body.getAsJsonObject("secure")?.let { secure ->
            if (str(secure, "pairingUid") != uid) return refuse("The request is not signed for this device")
            if (abs(secure["timestamp"].asLong - System.currentTimeMillis()) > TimeUnit.MINUTES.toMillis(5))
                return refuse("The device clock is not synced", "-0002")
        }
        val email = str(body, "email")
        return when (path) {
            "profile" -> 200 to mapOf(
                "first_name" to a.firstName, "last_name" to a.lastName, "emails" to a.emails,
                "phone_number" to a.phone, "phone_confirmed" to a.phoneConfirmed, "question" to a.question
            )
            "policies" -> {
                a.policies[str(body, "application_id")] = body.getAsJsonObject("options")
                done("Policies saved")
            }
            "profile/name" -> {
                val name = body.getAsJsonObject("name")
                a.firstName = str(name, "first_name")
                a.lastName = str(name, "last_name")
                done("Name saved")
            }
            "profile/email" ->
                if (a.emails.any { it.email == email }) refuse("$email is already in the profile")
                else { a.emails += Email(email); done("A confirmation email was sent to $email") }
            "profile/email/delete" ->
                if (a.emails.removeAll { it.email == email }) done("$email removed") else refuse("$email is not in the profile")
            "profile/email/resend" -> when (a.emails.firstOrNull { it.email == email }?.confirmed) {
                null -> refuse("$email is not in the profile")
                true -> refuse("$email is already confirmed")
                false -> done("A confirmation email was sent to $email")
            }
            "profile/phone/delete" ->
                if (a.phone.isEmpty()) refuse("No phone number to remove")
                else { a.phone = ""; a.phoneConfirmed = false; done("Phone number removed") }
            "profile/question/delete" ->
                if (a.question.isEmpty()) refuse("No security question to remove")
                else { a.question = ""; a.kbaAnswers.clear(); done("Security question removed") }
            "profile/phone" -> {
                // the number stays in the profile, unconfirmed, until its code comes back
                a.phone = str(body, "mobile_phone_number")
                a.phoneConfirmed = false
                a.phoneCode = (100000..999999).random().toString()
                done("A code was sent to ${a.phone}")
            }
            "profile/phone/confirm" ->
                if (a.phoneCode == null || str(body, "mobile_token") != a.phoneCode) refuse("The code is wrong")
                else {
                    a.phoneConfirmed = true; a.phoneCode = null
                    done("Phone number confirmed")
                }
            "kba/questions" -> 200 to questions
            "kba/answer" -> {
                val question = questions.firstOrNull { it.id == str(body, "question_id") }
                if (question == null) refuse("Unknown question")
                else if (str(body, "answer").isBlank()) refuse("The answer is empty")
                else { a.kbaAnswers[question.id] = str(body, "answer"); a.question = question.question; done("Answer saved") }
            }
            "fetch/schedule" -> { a.fetches += body; done("Fetch scheduled") }
            "session/refresh" -> { a.sessionRefreshes++; done("Session refreshed") }
            "behavioral" -> { a.uploads += body; done("Data received") }
            "device/push-token" -> { a.pushToken = str(body, "token"); done("Token saved") }
            "device/unpair" -> { accounts.remove(uid); unpaired += uid; done("Device unpaired") }
            "push/answer" -> {
                val id = str(body, "audit_log_id")
                val otp = a.pushRequests[id]
                if (otp == null) refuse("This request is no longer pending")
                else if (otp != str(body, "otp")) refuse("The code does not match")
                else { a.pushRequests.remove(id); a.pushAnswers[id] = body["accept"].asBoolean; done("Answer sent") }
            }
            "sessions/delete" ->
                if (a.sessions.remove(str(body, "ticket"))) done("Signed out") else refuse("This session is already signed out")
            else -> 404 to refusal("Unknown endpoint $path")
        }
    }

    companion object {
        fun start(): SignInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return SignInServer(http).also { server ->
                http.createContext("/") { server.handle(it) }
                http.start()
            }
        }

        /** Runs the stand-in alone with the device [args][0] (default "pairing-1") paired; prints the endpoint. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start()
            server.pair(args.getOrElse(0) { "pairing-1" })
            println(server.endpoint)
        }
    }
}
