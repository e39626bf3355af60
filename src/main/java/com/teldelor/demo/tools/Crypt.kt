package com.teldelor.demo.tools

import android.content.Context
import android.util.Base64
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the contact fields that are kept in the database (AES, a fresh IV for every value).
 * The key is made on first use and kept in the app's private preferences. An encrypted value
 * starts with a marker, so decrypt hands back unchanged any text it did not encrypt.
 */
class Crypt {

    companion object {
        private const val PREFERENCES = "crypt"
        private const val KEY_SECRET = "secret"
        private const val MARKER = "enc1:"
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        private const val ALGORITHM = "AES"
        private const val IV_LENGTH = 16
        private const val KEY_BITS = 128

        private val secretKey: SecretKey by lazy { loadKey(AppDelegate.getInstance().context) }

        private fun loadKey(context: Context): SecretKey {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val stored = preferences.getString(KEY_SECRET, null)
            if (stored != null) {
                return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), ALGORITHM)
            }
            val key = KeyGenerator.getInstance(ALGORITHM).apply { init(KEY_BITS) }.generateKey()
            preferences.edit().putString(KEY_SECRET, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).apply()
            return key
        }

        /**
         * The encrypted form of text, or null for null.
         */
        @JvmStatic
        fun encrypt(text: String?): String? {
            if (text == null) return null
            val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
            val encrypted = cipher.doFinal(text.toByteArray(Charsets.UTF_8))
            return MARKER + Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
        }

        /**
         * The plain text of a value made by encrypt; any other text (or null) is returned as it is.
         */
        @JvmStatic
        fun decrypt(text: String?): String? {
            if (text == null || !text.startsWith(MARKER)) return text
            return try {
                val data = Base64.decode(text.substring(MARKER.length), Base64.NO_WRAP)
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(data, 0, IV_LENGTH))
                String(cipher.doFinal(data, IV_LENGTH, data.size - IV_LENGTH), Charsets.UTF_8)
            } catch (e: GeneralSecurityException) {
                text
            } catch (e: IllegalArgumentException) {
                text
            }
        }
    }
}
