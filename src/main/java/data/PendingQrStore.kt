/*
 * Holds the value in process memory only, so it does not survive process death; a second setData
 * before getData overwrites the unread value.
 */
package data

/**
 * The encrypted challenge of a QR sign-in that waits for the QR screen (e.g. one that arrived
 * while the app was closed). It is handed over once: getData() returns it and forgets it.
 */
object PendingQrStore {
    private var pending: String? = null

    fun setData(encryptedChallenge: String?) {
        pending = encryptedChallenge
    }

    fun getData(): String? = pending.also { pending = null }
}
