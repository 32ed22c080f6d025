/*
 * Gives typed access to settings kept in SharedPrefsStore. Each setting pairs a fixed string key
 * with a setter and a getter or property, and the default for a missing key is written in the
 * code. The Mirana opt-in and anonymised keys end with an account's pairing UID, so each account
 * keeps its own value. Members that use the current account call ApiService and throw when there
 * is none. Two in-memory values, state and mode, start as INITIAL and are not written to the
 * store.
 */
package prefs2

import api.ApiService
import com.bravora.android.sdk.api.account.ItsMeAccount
import java.util.Locale

object PreferenceStore {
    val instance get() = this

    /**
     * Evaluated on every access. The !! throws NullPointerException when ApiService has no current
     * account, so every member that uses this needs an active account.
     */
    private val currentAccountId: String
        get() = ApiService.currentAccount()!!.pairingUid()

    /**
     * Held in memory only, so each process starts with INITIAL regardless of what is stored.
     */
    private var state: CurrentState = CurrentState.INITIAL
    private var mode: SecondaryMode = SecondaryMode.INITIAL

    /**
     * Exposes state read-only. Callers cannot assign it through this property.
     */
    val currentState get() = state

    fun getSecondaryMode() = mode


    fun setTransactionsCollapsed(transactionsCollapsed: Boolean) =
        SharedPrefsStore.putBoolean("PREF_TRANSACTIONS_COLLAPSED", transactionsCollapsed)

    val isTransactionsCollapsed
        get() = SharedPrefsStore.getBoolean("PREF_TRANSACTIONS_COLLAPSED", false)


    fun setProfileCollapsed(profileCollapsed: Boolean) =
        SharedPrefsStore.putBoolean("PREF_PROFILE_COLLAPSED", profileCollapsed)

    val isProfileCollapsed
        get() = SharedPrefsStore.getBoolean("PREF_PROFILE_COLLAPSED", false)


    /**
     * A null argument throws NullPointerException at the !! even though the parameter type allows
     * null.
     */
    fun setPasscode(passcode: String?) = SharedPrefsStore.putString("PREF_PASSCODE", passcode!!)

    fun getPasscode(): String? = SharedPrefsStore.getString("PREF_PASSCODE")


    fun setGuideShown(isGuideShown: Boolean) = SharedPrefsStore.putBoolean("PREF_GUIDE_SHOWN", isGuideShown)

    /**
     * Defaults to true when the key has never been written, unlike most flags here.
     */
    val isGuideShown
        get() = SharedPrefsStore.getBoolean("PREF_GUIDE_SHOWN", true)


    fun setPasscodeBruteForceAttempts(attempts: Int) =
        SharedPrefsStore.putInt("PREF_PASSCODE_BRUTE_FORCE_ATTEMPTS", attempts)

    /**
     * getIntValue takes no default, so the value for a missing key comes from SharedPrefsStore.
     */
    fun getPasscodeBruteForceAttempts(): Int =
        SharedPrefsStore.getIntValue("PREF_PASSCODE_BRUTE_FORCE_ATTEMPTS")


    /**
     * The setter and the getter use exactly the same key string, spelling included, so both must
     * change together or stored values stop being found.
     */
    fun setPasscodeBruteForceDisabledUntil(disabledUntill: Long) =
        SharedPrefsStore.putLong("PREF_PASSCODE_BRUTE_FORCE_DISBLED_UNTIL", disabledUntill)

    fun getPasscodeBruteForceDisabledUntil(): Long =
        SharedPrefsStore.getLong("PREF_PASSCODE_BRUTE_FORCE_DISBLED_UNTIL")


    fun setFidoActivated(isFidoActivated: Boolean) =
        SharedPrefsStore.putBoolean("PREF_FIDO_ACTIVATED", isFidoActivated)

    val isFidoActivated
        get() = SharedPrefsStore.getBoolean("PREF_FIDO_ACTIVATED", false)


    /**
     * A null PIN throws NullPointerException at the !!, as with the passcode setter.
     */
    fun setFidoPin(fidoPin: String?) =
        SharedPrefsStore.putString("PREF_FIDO_PIN", fidoPin!!)

    fun getFidoPin(): String? = SharedPrefsStore.getString("PREF_FIDO_PIN")


    fun setLockAccount(lockAccount: Boolean) = SharedPrefsStore.putBoolean("PREF_LOCK_ACCOUNT", lockAccount)

    val isLockAccount
        get() = SharedPrefsStore.getBoolean("PREF_LOCK_ACCOUNT", false)


    fun setFastLock(isFastLock: Boolean) = SharedPrefsStore.putBoolean("PREF_FAST_LOCK", isFastLock)

    val isFastLock
        get() = SharedPrefsStore.getBoolean("PREF_FAST_LOCK", false)


    fun setLockTotp(lockTotp: Boolean) = SharedPrefsStore.putBoolean("PREF_LOCK_TOTP", lockTotp)

    /**
     * Defaults to true when the key has never been written.
     */
    val isLockTotp
        get() = SharedPrefsStore.getBoolean("PREF_LOCK_TOTP", true)


    fun setAuthenticationToUnlock(authenticationToUnlock: Boolean) =
        SharedPrefsStore.putBoolean("PREF_AUTHENTICATION_TO_UNLOCK", authenticationToUnlock)

    /**
     * Defaults to true, so unlocking requires authentication until this is set to false.
     */
    fun isAuthenticationToUnlock(): Boolean =
        SharedPrefsStore.getBoolean("PREF_AUTHENTICATION_TO_UNLOCK", true)


    fun setFingerprintCount(fingerprintCount: Int) =
        SharedPrefsStore.putInt("PREF_FINGERPRINT_COUNT", fingerprintCount)

    /**
     * Gives -1 when no count has been stored, which is distinct from a stored 0.
     */
    val fingerprintCount
        get() = SharedPrefsStore.getInt("PREF_FINGERPRINT_COUNT", -1)


    fun setDeviceLockPolicySecured(isPolicySecured: Boolean) =
        SharedPrefsStore.putBoolean("PREF_DEVICE_LOCK_POLICY_SECURED", isPolicySecured)

    /**
     * Defaults to true when the key has never been written.
     */
    val isDeviceLockPolicySecured
        get() = SharedPrefsStore.getBoolean("PREF_DEVICE_LOCK_POLICY_SECURED", true)


    fun setUserFingerprint(userFingerprint: Boolean) =
        SharedPrefsStore.putBoolean("PREF_USER_FINGERPRINT", userFingerprint)

    val isUserFingerprint
        get() = SharedPrefsStore.getBoolean("PREF_USER_FINGERPRINT", false)


    fun setAuthenticateMigrationCompleted(authenticateAppCompleted: Boolean) =
        SharedPrefsStore.putBoolean("PREF_AUTHENTICATE_MIGRATION_COMPLETED", authenticateAppCompleted)

    val isAuthenticateMigrationCompleted
        get() = SharedPrefsStore.getBoolean("PREF_AUTHENTICATE_MIGRATION_COMPLETED", false)


    fun setTotpMigrationCompleted(totpMigrationCompleted: Boolean) =
        SharedPrefsStore.putBoolean("PREF_TOTP_MIGRATION_COMPLETED", totpMigrationCompleted)

    val isTotpMigrationCompleted
        get() = SharedPrefsStore.getBoolean("PREF_TOTP_MIGRATION_COMPLETED", false)


    fun setPinnedWorkstations(value: Set<String>) =
        SharedPrefsStore.putStringSet("PREF_PINNED_WORKSTATIONS", value)

    /**
     * The default is an empty set, and the !! throws if the store still returns null.
     */
    fun getPinnedWorkstations(): Set<String> =
        SharedPrefsStore.getStringSet("PREF_PINNED_WORKSTATIONS", setOf())!!


    fun setSortTypeWorkstations(sortTypeWorkstations: Int) =
        SharedPrefsStore.putInt("PREF_SORT_TYPE_WORKSTATIONS", sortTypeWorkstations)

    fun getSortTypeWorkstations(): Int =
        SharedPrefsStore.getIntValue("PREF_SORT_TYPE_WORKSTATIONS")


    /**
     * A null hash throws NullPointerException at the !!.
     */
    fun setTotpHash(totpHash: String?) = SharedPrefsStore.putString("PREF_TOTP_HASH", totpHash!!)

    fun setInAppSound(inAppSound: Boolean) = SharedPrefsStore.putBoolean("PREF_IN_APP_SOUND", inAppSound)

    val isInAppSound
        get() = SharedPrefsStore.getBoolean("PREF_IN_APP_SOUND", true)


    fun setInAppVibrate(inAppVibrate: Boolean) = SharedPrefsStore.putBoolean("PREF_IN_APP_VIBRATE", inAppVibrate)

    val isInAppVibrate
        get() = SharedPrefsStore.getBoolean("PREF_IN_APP_VIBRATE", true)


    fun setOpenedWorkstationId(workstationId: String?) =
        SharedPrefsStore.putString("PREF_OPENED_WORKSTATION_ID", workstationId ?: "")

    fun getOpenedWorkstationId(): String? = SharedPrefsStore.getString("PREF_OPENED_WORKSTATION_ID")


    fun setLanguageId(languageId: String?) =
        SharedPrefsStore.putString("PREF_LANGUAGE_ID", languageId!!.lowercase(Locale.ROOT))

    fun getLanguageId(): String? = SharedPrefsStore.getString("PREF_LANGUAGE_ID")?.lowercase(Locale.ROOT)


    fun setWearDataVersion(wearDataVersion: Long) =
        SharedPrefsStore.putLong("PREF_WEAR_DATA_VERSION", wearDataVersion)

    fun getWearDataVersion(): Long = SharedPrefsStore.getLong("PREF_WEAR_DATA_VERSION")


    fun setItsMeLite(itsMeLite: Boolean) = SharedPrefsStore.putBoolean("PREF_ITS_ME_LITE", itsMeLite)

    val isItsMeLite
        get() = SharedPrefsStore.getBoolean("PREF_ITS_ME_LITE", false)


    /**
     * The key is the prefix joined directly to the pairing UID with no separator. For example, UID
     * "abc" gives "PREF_MIRANA_OPT_INabc". The default is false.
     */
    fun isMiranaOptInForAccount(account: ItsMeAccount) =
        SharedPrefsStore.getBoolean("PREF_MIRANA_OPT_IN" + account.pairingUid(), false)


    /**
     * Writes the same key that isMiranaOptInForAccount reads, built from the raw UID string.
     */
    fun setMiranaOptInEnabled(miranaOptIn: Boolean, pairingUId: String) =
        SharedPrefsStore.putBoolean("PREF_MIRANA_OPT_IN" + pairingUId, miranaOptIn)

    /**
     * Reads the opt-in for the current account, so it throws when no account is active.
     */
    val isMiranaOptInEnabled
        get() = SharedPrefsStore.getBoolean("PREF_MIRANA_OPT_IN" + currentAccountId, false)


    /**
     * Keyed to the current account, so the value written by PrivacyController applies only to
     * whichever account is current at that moment.
     */
    fun setMiranaAnonymised(miranaAnonymised: Boolean) =
        SharedPrefsStore.putBoolean("PREF_MIRANA_ANONYMISED" + currentAccountId, miranaAnonymised)

    /**
     * Defaults to true, so data counts as anonymised until this is explicitly set to false.
     */
    val isMiranaAnonymised
        get() = SharedPrefsStore.getBoolean("PREF_MIRANA_ANONYMISED" + currentAccountId, true)


    /**
     * A null tag throws NullPointerException at the !!.
     */
    fun setLanguageETag(languageETag: String?) = SharedPrefsStore.putString("PREF_LANGUAGE_E_TAG", languageETag!!)

    fun getLanguageETag(): String? = SharedPrefsStore.getString("PREF_LANGUAGE_E_TAG")

    fun setNeedsToResetAppOnFirstForeground(needsToReset: Boolean) =
        SharedPrefsStore.putBoolean("PREF_NEEDS_TO_RESET_APP_ON_FIRST_FOREGROUND", needsToReset)

    /**
     * Reads with getFlag rather than getBoolean, so the value for a missing key comes from
     * SharedPrefsStore.
     */
    fun isNeedsToResetAppOnFirstForeground() =
        SharedPrefsStore.getFlag("PREF_NEEDS_TO_RESET_APP_ON_FIRST_FOREGROUND")


    /**
     * DeviceIntegrityChecker writes 0 here whenever it detects a rooted device.
     */
    fun setLastAttestationTimestamp(timestamp: Long) =
        SharedPrefsStore.putLong("PREF_LAST_ATTESTATION_TIMESTAMP", timestamp)

    // region mirana
    fun setMiranaFctReceived(fct: String?) =
        SharedPrefsStore.putString("PREF_MIRANA_FCT_RECEIVED", fct!!)

    /**
     * Returns the value last stored by refreshFct through setMiranaFctReceived. The setter throws
     * NullPointerException on a null argument.
     */
    fun getMiranaFctReceived(): String? = SharedPrefsStore.getString("PREF_MIRANA_FCT_RECEIVED")

    // endregion mirana


    fun setLocationAskedOnce(once: Boolean) =
        SharedPrefsStore.putBoolean("PREF_LOCATION_ASKED_ONCE", once)

    /**
     * Defaults to false, so the location request counts as not yet asked.
     */
    fun isLocationAskedOnce() =
        SharedPrefsStore.getBoolean("PREF_LOCATION_ASKED_ONCE", false)


    /**
     * Removes every key held by SharedPrefsStore, including the per-account Mirana keys. The
     * in-memory state and mode are left unchanged.
     */
    fun clear() = SharedPrefsStore.clear()
}
