package com.bravora.android.sdk.api.models.response

/** The server's plain answer: whether the request was done, and its message. */
class BaseResponse(val success: Boolean = false, val message: String = "")
