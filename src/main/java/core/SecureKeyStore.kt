/*
 * instance returns the object itself, and key equals BiometricsUtil's default alias.
 */
package core

/** Names the keystore key that guards secure storage: the one the biometric prompt unlocks. */
object SecureKeyStore {
    val instance get() = this
    val key = "FINGERPRINT_KEY"
}
