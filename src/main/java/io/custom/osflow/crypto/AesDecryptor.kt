/*
 * Turns settings encrypted as in ExampleLaunch.encryptSettings from Base64 AES-CBC text back into
 * their JSON string. The key and IV are the leading 32 and 16 characters of the strings passed in,
 * taken as UTF-8 bytes. With a different key the call throws, as PromoInstanceTest checks.
 */
package io.custom.osflow.crypto

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds no state; each call builds its own Cipher.
 */
object AesDecryptor {

    /**
     * Declared only for Java callers; Base64.decode's IllegalArgumentException and the substring
     * error escape as well.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Throws StringIndexOutOfBoundsException if keyStr is under 32 characters or ivStr is under
     * 16.
     */
    fun decrypt(ivStr:String, keyStr : String, encryptedText : String?) : String {
        // Create the secret key and IV spec objects
        val key = keyStr.substring(0,32)
        // Kotlin encodes as UTF-8, so 32 ASCII characters give a 32-byte AES-256 key. Any
        // non-ASCII character lengthens it, and init then throws InvalidKeyException.
        val keySpec = SecretKeySpec(key.toByteArray(), "AES")
        // A non-ASCII character lengthens the IV past 16 bytes too, and init then throws
        // InvalidAlgorithmParameterException.
        val iv = ivStr.substring(0, 16)
        // CBC needs an IV of exactly one 16-byte AES block.
        val ivSpec = IvParameterSpec(iv.toByteArray())

        // Create the cipher object and initialize it for decryption
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

        // Decode the base64-encoded text and decrypt the ciphertext
        val plaintext = cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT))

        // Return the plaintext as a string
        return String(plaintext)
    }
}
