package com.dorrerix.security

import android.util.Base64
import java.security.PublicKey
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 服务器数据的解密与验签
 *
 * Encrypted text is Base64 of (16-byte IV + AES/CBC/PKCS5Padding cipher text). The AES key is the
 * UTF-8 text of the system property [KEY_PROPERTY] (16, 24 or 32 bytes), a setting the app shares
 * with its backend.
 */
object SecurityUtil {

    const val KEY_PROPERTY = "dorrerix.security.key"

    /**
     * The server's signing public key. It is not part of this build, so no signature verifies.
     */
    private val signKey: PublicKey? = null

    /**
     * 解密服务器返回的数据；没有密钥或数据不对时抛出异常
     */
    fun decryptString(data: String): String {
        val key = System.getProperty(KEY_PROPERTY).orEmpty()
        require(key.isNotEmpty()) { "no key in $KEY_PROPERTY" }
        val bytes = Base64.decode(data, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(bytes, 0, 16)
        )
        return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }

    /**
     * 验证签名（SHA256withRSA，签名为 Base64）
     */
    fun verifySign(data: String, sign: String): Boolean {
        val key = signKey ?: return false
        return Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(data.toByteArray(Charsets.UTF_8))
            verify(Base64.decode(sign, Base64.DEFAULT))
        }
    }
}
