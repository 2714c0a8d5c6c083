/*
 * Keeps an AES key that persists across restarts. KeyStoreHolder creates an RSA pair in
 * AndroidKeyStore the first time its alias is missing. SecureStore generates an AES key once,
 * wraps it with the public key, and stores the Base64 of the wrapped bytes in the "SecureStore"
 * preferences. Later constructions unwrap those bytes with the private key, so the same holder
 * alias is needed to read a stored key back.
 */
package persistence

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

/** An RSA key pair in AndroidKeyStore under [alias], made on first use; it wraps and unwraps other keys. */
open class KeyStoreHolder(context: Context, private val alias: String = context.packageName + ".KeyStoreHolder") {
    /**
     * AndroidKeyStore must be loaded with null before use.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    init {
        // An existing alias is reused, so the pair is generated only once per alias.
        if (!keyStore.containsAlias(alias)) {
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").run {
                // The pair is limited to encrypt and decrypt with PKCS1 padding, which matches the
                // cipher used below.
                initialize(
                    KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build(),
                )
                generateKeyPair()
            }
        }
    }

    /**
     * Wrapping uses the public key taken from the alias's certificate.
     */
    fun wrap(key: Key): ByteArray = cipher(Cipher.WRAP_MODE, keyStore.getCertificate(alias).publicKey).wrap(key)

    /**
     * The private key is fetched with a null password, and the bytes are unwrapped as a secret key
     * of the named algorithm.
     */
    fun unwrap(wrapped: ByteArray, algorithm: String): Key =
        cipher(Cipher.UNWRAP_MODE, keyStore.getKey(alias, null)).unwrap(wrapped, algorithm, Cipher.SECRET_KEY)

    private fun cipher(mode: Int, key: Key) = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(mode, key) }
}

/** An AES key kept wrapped by [holder] in SharedPreferences under [name]: made once, read back after. */
open class SecureStore(context: Context, holder: KeyStoreHolder, name: String = "SecureStore.key") {
    val key: Key

    init {
        val prefs = context.getSharedPreferences("SecureStore", Context.MODE_PRIVATE)
        // A missing entry gives null, which leads to generating a new key.
        val wrapped = prefs.getString(name, null)
        key = if (wrapped != null) {
            holder.unwrap(Base64.decode(wrapped, Base64.DEFAULT), "AES")
        } else {
            KeyGenerator.getInstance("AES").generateKey().also {
                // apply() writes in the background, and the new key is returned at once.
                prefs.edit().putString(name, Base64.encodeToString(holder.wrap(it), Base64.DEFAULT)).apply()
            }
        }
    }
}
