/*
 * Wraps the Android keystore and loads it afresh on every call. cipher fetches or creates an AES
 * key under the alias, and deleteKey removes that entry.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** Keys of the Android keystore, by alias. */
object KeyStoreHelper {
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Nothing to delete where the keystore is unavailable. */
    fun deleteKey(alias: String) {
        runCatching { keyStore().deleteEntry(alias) }
    }

    /** An encrypting AES cipher over [alias], creating the key (usable only after biometric authentication) if absent. */
    fun cipher(alias: String): Cipher {
        // A stored key is reused as is. Only a missing alias builds a new one: CBC with PKCS7
        // padding, tied to user authentication, and voided when new biometrics are enrolled.
        val key = keyStore().getKey(alias, null) as SecretKey? ?: KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply {
                init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build())
            }.generateKey()
        // Initialised for encryption only, so a fresh random IV is made; decrypting later needs
        // this cipher's iv.
        return Cipher.getInstance("AES/CBC/PKCS7Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
    }
}
