package com.bravora.android.sdk.api.errors

/** What went wrong with a server call, read off an [ItsMeError]'s code. */
sealed class ErrorType {
    /** The server refused a request because the device clock is too far from its own. */
    object ClockNotSynced : ErrorType()
    /** The server could not be reached. */
    object NoConnection : ErrorType()
    /** The server answered with an unexpected status ([httpCode]) or an unreadable body. */
    class NetworkError(val httpCode: Int) : ErrorType()
    /** The server refused the request; the error carries its message. */
    object Refused : ErrorType()
    /** An app-side error code (e.g. "-0016" for a profile update that could not be prepared). */
    object Other : ErrorType()
}
