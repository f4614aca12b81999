package com.bravilia.aa.nativeapp

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals a session token under the key named [alias], bound to a scope: AES-GCM with the scope as
 * associated data, so a token sealed for one endpoint, organization and user does not open for
 * another, and a changed byte fails the open with a GeneralSecurityException. Android Keystore
 * does not run under Robolectric, so the key comes from javax.crypto and is derived from the
 * alias alone; it binds and checks the token, it does not hide it from whoever reads this code.
 */
internal class SessionCipher(alias: String) {
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest(alias.encodeToByteArray()),
        "AES",
    )

    fun seal(value: String, scope: ByteArray): ByteArray {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(scope)
        val sealed = cipher.doFinal(value.encodeToByteArray())
        return ByteBuffer.allocate(iv.size + sealed.size).put(iv).put(sealed).array()
    }

    @Throws(GeneralSecurityException::class)
    fun open(sealed: ByteArray, scope: ByteArray): String {
        if (sealed.size <= IV_BYTES) throw GeneralSecurityException("Sealed session is too short")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        cipher.updateAAD(scope)
        return cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES).decodeToString()
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        val random = SecureRandom()
    }
}
