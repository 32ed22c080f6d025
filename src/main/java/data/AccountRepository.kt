/*
 * Keeps the paired accounts as one Gson JSON list, plus the pairing uid of the current account, in
 * a private SharedPreferences file. Every change goes through write(), which replaces both keys
 * with a synchronous commit and then bumps the changes counter. flow maps each counter value to a
 * fresh current() read. Nothing is cached in memory: every read parses the whole stored list
 * again.
 */
package data

import android.content.Context
import com.bravora.android.sdk.api.SdkApi
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * The accounts paired on this device, kept as Gson JSON in the "accounts" SharedPreferences, with the
 * pairing uid of the current one. Pairing (or a test) stores an account with [save].
 */
object AccountRepository {
    private val gson = Gson()
    /**
     * Captures the full List<ItsMeAccount> type, because erasure leaves List::class without its
     * element type and Gson needs it to build ItsMeAccount objects.
     */
    private val listType = object : TypeToken<List<ItsMeAccount>>() {}.type

    /** Counts every change, so that [flow] and Database.observeAccountCount() read the store again. */
    internal val changes = MutableStateFlow(0)

    /** The current account, again after every change (null when none is stored). */
    val flow: Flow<ItsMeAccount?> = changes.map { current() }

    /**
     * Opened on every access from the context SdkApi returns; MODE_PRIVATE keeps the file readable
     * only by this app.
     */
    private fun prefs() = SdkApi.context().getSharedPreferences("accounts", Context.MODE_PRIVATE)

    /**
     * A missing "accounts" key gives an empty list rather than null.
     */
    fun accounts(): List<ItsMeAccount> =
        prefs().getString("accounts", null)?.let { gson.fromJson<List<ItsMeAccount>>(it, listType) } ?: emptyList()

    fun current(): ItsMeAccount? {
        val all = accounts()
        val uid = prefs().getString("current", null)
        // Falls back to the first stored account when the stored uid is null or matches none. For
        // example, stored uid b with accounts [a, c] gives a. The result is null only when the
        // list is empty.
        return all.firstOrNull { it.pairingUid() == uid } ?: all.firstOrNull()
    }

    /** Stores [account] (replacing one with its pairing uid) and makes it current. */
    fun save(account: ItsMeAccount) {
        // Filtering before appending keeps uids unique and moves a re-saved account to the end of
        // the list.
        write(accounts().filter { it.pairingUid() != account.pairingUid() } + account, account.pairingUid())
    }

    /** Makes the stored account with [pairingUid] current; nothing changes when none has it. */
    fun setCurrent(pairingUid: String) {
        // An unknown uid is ignored, so current is never set to an account that is not stored;
        // write() then stores the same list with the new uid.
        if (accounts().any { it.pairingUid() == pairingUid }) write(accounts(), pairingUid)
    }

    fun remove(account: ItsMeAccount) {
        val rest = accounts().filter { it.pairingUid() != account.pairingUid() }
        // current() still reads the old store here. The current account stays current if it
        // survives; otherwise the first remaining one becomes current, and an empty rest stores
        // null. For example, removing current a from [a, b] makes b current.
        write(rest, current()?.pairingUid()?.takeIf { uid -> rest.any { it.pairingUid() == uid } } ?: rest.firstOrNull()?.pairingUid())
    }

    fun deleteAll() = write(emptyList(), null)

    private fun write(accounts: List<ItsMeAccount>, current: String?) {
        // commit() writes synchronously, so the counter below rises only after the new values can
        // be read back.
        prefs().edit().putString("accounts", gson.toJson(accounts)).putString("current", current).commit()
        // Each increment gives the StateFlow a new distinct value, so collectors of flow re-read
        // the store.
        changes.value++
    }
}
