/*
 * Exercises the crypto native module through its promises. A fresh TestReactContext per test gives
 * a module without keys, and setKeys injects two 32-byte keys. The tests cover the readiness flag,
 * encryption round trips, rejection of altered data, and signatures that change with ts and nonce.
 */
package com.nornenix.app.crypto

import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.nornenix.app.TestReactContext
import com.nornenix.app.rejected
import com.nornenix.app.resolved
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoModuleTest {
  private val crypto: CryptoModule = TestReactContext().module("HeartCrypto")

  /** A release fills the placeholders in the source; here the test puts 32-byte keys in. */
  private fun setKeys() {
    // A `by lazy` property keeps its Lazy in a field named after it plus $delegate, so setting
    // lazyOf(...) there makes the property return these bytes. Byte i is i*7 + seed, so the first
    // key starts 1, 8, 15 and the second 77, 84, 91.
    for ((field, seed) in listOf("aesKeyBytes\$delegate" to 1, "hmacKeyBytes\$delegate" to 77)) {
      CryptoModule::class.java.getDeclaredField(field).apply { isAccessible = true }
        .set(crypto, lazyOf(ByteArray(32) { (it * 7 + seed).toByte() }))
    }
  }

  private fun encrypted(text: String) = resolved { crypto.encrypt(text, it) } as JavaOnlyMap

  private fun copy(bundle: JavaOnlyMap) = JavaOnlyMap.deepClone(bundle)

  /**
   * Toggles the lowest bit of the first decoded byte and re-encodes without line breaks, giving a
   * value of the same length that no longer matches.
   */
  private fun flipped(b64: String): String {
    val bytes = Base64.decode(b64, Base64.DEFAULT)
    bytes[0] = (bytes[0].toInt() xor 1).toByte()
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
  }

  @Test
  fun getAppInfo() {
    val info = resolved { crypto.getAppInfo(it) } as JavaOnlyMap
    assertEquals("1.0", info.getString("version"))
    assertEquals(4, info.getInt("build"))
  }

  @Test
  fun keysAreReadyOnlyWhenBothAre32Bytes() {
    assertEquals(false, resolved { crypto.getKeysReady(it) })
    assertEquals("E_ENCRYPT", rejected { crypto.encrypt("hi", it) })
    setKeys()
    assertEquals(true, resolved { crypto.getKeysReady(it) })
  }

  @Test
  fun encryptThenDecryptAndTamperedInputRejects() {
    setKeys()
    val text = "心动 hello ✓"
    val bundle = encrypted(text)
    assertEquals(1, bundle.getInt("v"))
    assertEquals(12, Base64.decode(bundle.getString("iv"), Base64.DEFAULT).size)
    assertEquals(16, Base64.decode(bundle.getString("tag"), Base64.DEFAULT).size)
    assertEquals(16, Base64.decode(bundle.getString("nonce"), Base64.DEFAULT).size)
    assertEquals(text, resolved { crypto.decrypt(bundle, it) })

    // Each case changes a deep copy, so the untouched bundle is the base for the next one;
    // altering either the tag or the ciphertext must make decrypt reject.
    for (key in listOf("tag", "ct")) {
      val tampered = copy(bundle).apply { putString(key, flipped(bundle.getString(key)!!)) }
      assertEquals("E_DECRYPT", rejected { crypto.decrypt(tampered, it) })
    }
  }

  @Test
  fun signThenVerify() {
    setKeys()
    val bundle = encrypted("sign me")
    val signature = resolved { crypto.sign(bundle, it) } as String
    assertEquals(64, signature.length)
    assertEquals(true, resolved { crypto.verifySign(bundle, signature, it) })
    // An upper-case copy of the 64-character signature also verifies, so the comparison ignores
    // letter case.
    assertEquals(true, resolved { crypto.verifySign(bundle, signature.uppercase(), it) })

    // Moving ts by one or altering the nonce makes verification fail, so both fields are covered
    // by the signature.
    val laterTs = copy(bundle).apply { putInt("ts", bundle.getInt("ts") + 1) }
    assertEquals(false, resolved { crypto.verifySign(laterTs, signature, it) })
    val otherNonce = copy(bundle).apply { putString("nonce", flipped(bundle.getString("nonce")!!)) }
    assertEquals(false, resolved { crypto.verifySign(otherNonce, signature, it) })

    // Holds iv, ct, tag and ts but no nonce; signing such a bundle must reject rather than sign
    // only the fields it has.
    val noNonce = JavaOnlyMap().apply {
      for (key in listOf("iv", "ct", "tag")) putString(key, bundle.getString(key))
      putInt("ts", bundle.getInt("ts"))
    }
    assertEquals("E_SIGN", rejected { crypto.sign(noNonce, it) })
  }
}
