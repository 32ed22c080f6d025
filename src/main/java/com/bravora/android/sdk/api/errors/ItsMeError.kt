package com.bravora.android.sdk.api.errors

/** An SDK error: its [hexCode] (e.g. "-0001") gives its [errorType]; [message] is the server's when it sent one. */
class ItsMeError @JvmOverloads constructor(
    private val hexCode: String,
    val message: String = "Error $hexCode",
    private val httpCode: Int = 0
) {
    fun errorCode(): String = hexCode

    fun errorType(): ErrorType = when (hexCode) {
        NO_CONNECTION -> ErrorType.NoConnection
        CLOCK_NOT_SYNCED -> ErrorType.ClockNotSynced
        NETWORK -> ErrorType.NetworkError(httpCode)
        REFUSED -> ErrorType.Refused
        else -> ErrorType.Other
    }

    override fun toString() = "ItsMeError($hexCode, $message)"

    companion object {
        const val NO_CONNECTION = "-0001"
        const val CLOCK_NOT_SYNCED = "-0002"
        const val NETWORK = "-0003"
        const val REFUSED = "-0004"
        const val NO_ACCOUNT = "-0005"
    }
}
