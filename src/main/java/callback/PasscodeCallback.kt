package callback

/** How PasscodeFragment tells its host (PasscodeActivity) how the passcode flow ended. */
interface PasscodeCallback {
    /** Unlocked through the biometrics prompt. */
    fun onUnlockSuccess()

    /** Left without a passcode step done (skip). */
    fun onPasscodeCancelled()

    /** A new passcode was typed twice alike and stored. */
    fun onPasscodeConfirmed()

    /** The flow is over: unlocked or removed with the passcode, or created after the biometrics question. */
    fun onFlowFinished()
}
