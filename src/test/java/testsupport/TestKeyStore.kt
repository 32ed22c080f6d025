// Test helper: an in-memory "AndroidKeyStore" JCA provider (Robolectric's device has no keystore), so that
// keystore.KeyStoreHelper can make its AES key and cipher and the biometric prompt can run under test.
//   TestKeyStore.install()   // before the screen asks for biometrics; TestKeyStore.remove() in @After
package testsupport

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec

/**
 * The provider and the key map are process-wide, so a test that calls install must call remove
 * afterwards or the keys leak into later tests.
 */
object TestKeyStore {
    private const val NAME = "AndroidKeyStore"
    /**
     * The keys map is shared by every Store and AesGenerator instance, so a key generated through
     * the KeyGenerator is found through the KeyStore.
     */
    private val keys = mutableMapOf<String, Key>()

    fun install() {
        // Removing first drops any earlier provider of the same name, which addProvider would
        // otherwise leave in place, and clears its keys.
        remove()
        Security.addProvider(object : Provider(NAME, "1.0", "in-memory keystore for tests") {
            init {
                // newInstance is overridden so that the JCA builds the engine by this call, not by
                // reflection on the class name.
                putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?) = Store()
                })
                putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?) = AesGenerator()
                })
            }
        })
    }

    fun remove() {
        Security.removeProvider(NAME)
        keys.clear()
    }

    private class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Loading reads nothing, so a KeyStore loaded with null still sees every key held in the
         * map.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Keys passed in are kept in the map as they are, and any chain is dropped; certificate
         * lookups always give null.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        /**
         * The key size is ignored: asking for 128 bits still yields the 32-byte, 256-bit key made
         * below.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only a KeyGenParameterSpec is accepted, and any other spec type throws
            // ClassCastException; its keystore alias names where the key is stored.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        /**
         * Each call makes 32 random bytes as an AES key and stores it under the alias, replacing
         * any key already held there.
         */
        override fun engineGenerateKey() = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}
