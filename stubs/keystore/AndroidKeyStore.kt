// Stand-in for the device's AndroidKeyStore, absent under Robolectric: a JCA provider of that name with an
// in-memory key store and RSA key pairs made from a KeyGenParameterSpec. The tests and the example install
// it (Security.addProvider), as the device has it installed.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration

/**
 * Every RSA pair a Generator makes is kept in this one process-wide map by alias, shared by all
 * Generator and Store instances. A pair generated through KeyPairGenerator is therefore seen by
 * any KeyStore of this provider, but nothing is kept past the process, unlike a device's
 * AndroidKeyStore.
 */
private val pairs = HashMap<String, KeyPair>()

@Suppress("DEPRECATION")
class AndroidKeyStore : Provider("AndroidKeyStore", 1.0, "in-memory AndroidKeyStore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    /** Makes an RSA key pair and keeps it under the spec's alias. */
    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) {
            TODO()
        }

        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").run {
            initialize(if (spec.keySize > 0) spec.keySize else 2048)
            generateKeyPair()
        }.also { pairs[spec.keystoreAlias] = it }
    }

    /** The key pairs by alias; a pair's certificate carries its public key. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        override fun engineContainsAlias(alias: String) = alias in pairs

        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private

        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PairCertificate(it.public) }

        override fun engineGetCertificateChain(alias: String): Array<Certificate> = TODO()
        override fun engineGetCreationDate(alias: String): Date = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { TODO() }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) { TODO() }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { TODO() }
        override fun engineDeleteEntry(alias: String) { TODO() }
        override fun engineAliases(): Enumeration<String> = TODO()
        override fun engineSize(): Int = TODO()
        override fun engineIsKeyEntry(alias: String): Boolean = TODO()
        override fun engineIsCertificateEntry(alias: String): Boolean = TODO()
        override fun engineGetCertificateAlias(cert: Certificate): String = TODO()
        override fun engineStore(stream: OutputStream?, password: CharArray?) { TODO() }
    }

    class PairCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        /**
         * This gives the public key's own encoding, not the DER bytes of an X.509 certificate as a
         * real certificate would.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) { TODO() }
        override fun verify(key: PublicKey, sigProvider: String) { TODO() }
        override fun toString() = "certificate of $key"
    }
}
