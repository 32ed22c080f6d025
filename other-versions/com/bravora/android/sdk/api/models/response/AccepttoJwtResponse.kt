/*
 * Turns the signed token in content into a typed model. The token is checked against an RSA public
 * key from RsaKeyProvider, and its claims are round-tripped through Gson into the requested class.
 * The outcome is recorded on the caller's ItsMeError and passed to ErrorLogger. An expired token
 * is logged and rethrown as a plain Exception, while any other failure is logged and yields null.
 */
package com.bravora.android.sdk.api.models.response

import android.content.Context

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.Jwt
import io.jsonwebtoken.Jwts

import t2.RsaKeyProvider

import u2.ErrorCode
import u2.ItsMeError

import w2.ErrorLogger

class AccepttoJwtResponse<T>(
        @SerializedName("content")
        val content: String?
) {

    // Verifies the signed content with the RSA public key and maps its claims to T
    @Throws(Exception::class)
    inline fun <reified T> getContentObject(itsMeError: ItsMeError, context: Context): T? {
        return try {
            val key = RsaKeyProvider.getPublicKey(context)
            val claims: Jwt<*, *>? = Jwts.parser()
                    .setSigningKey(key)
                    .parseClaimsJws(content)
            // Serializing the claims body to a JSON tree and parsing it back lets Gson map the
            // claim keys onto the fields of T.
            val jsonString = Gson().toJsonTree(claims!!.body).toString()

            // On success only the mapped class is logged at info level, never the decoded claims.
            itsMeError.setMessage("Parsed JWT response to [class=" + T::class.java.simpleName + "]")
            ErrorLogger.logInfo(itsMeError)
            Gson().fromJson(jsonString, T::class.java)
        } catch (e: ExpiredJwtException) {
            itsMeError.setErrorCode(ErrorCode.ERROR_DATE_TIME)
            itsMeError.setHexCode("-0126")
            itsMeError.setMessage("Error parsing JWT response to [class=" + T::class.java.simpleName + "]" + e)
            ErrorLogger.logError(itsMeError)
            // This bare Exception escapes the method, since the following catch clause does not
            // see it. Callers therefore get expiry as an exception rather than as null.
            throw Exception()
        } catch (e: Exception) {
            itsMeError.setHexCode("-0124")
            itsMeError.setMessage("Error parsing JWT response to [class=" + T::class.java.simpleName + "]" + e)
            ErrorLogger.logError(itsMeError)
            null
        }
    }
}
