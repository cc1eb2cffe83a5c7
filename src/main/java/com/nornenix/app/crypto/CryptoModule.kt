/*
 * Bridges AES-256-GCM encryption and HMAC-SHA256 signing to JavaScript under the module name
 * "HeartCrypto". encrypt produces a map of base64 iv, ct, tag and nonce plus a version and a
 * seconds timestamp. decrypt reverses that map back to UTF-8 text. sign and verifySign compute an
 * HMAC over the same map through computeSignature. Both keys are decoded lazily from base64
 * literals, and every bridge method turns a thrown error into a promise rejection with its own
 * code.
 */
package com.nornenix.app.crypto

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM + HMAC-SHA256 helpers exposed to JS as "HeartCrypto".
 * Encryption and signing stay on-device.
 */
class CryptoModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "HeartCrypto"

  /**
   * The key is decoded on first access. A decode error therefore shows up inside whichever bridge
   * method touches the key first, and that method's catch turns it into a rejection.
   */
  private val aesKeyBytes: ByteArray by lazy {
    android.util.Base64.decode(
      "REPLACE_WITH_BASE64_AES_KEY",
      android.util.Base64.DEFAULT,
    )
  }

  private val hmacKeyBytes: ByteArray by lazy {
    android.util.Base64.decode(
      "REPLACE_WITH_BASE64_HMAC_KEY",
      android.util.Base64.DEFAULT,
    )
  }

  /**
   * A single SecureRandom is shared by every encrypt call for both the IV and the nonce.
   */
  private val random = SecureRandom()

  @ReactMethod
  fun getAppInfo(promise: Promise) {
    val info = Arguments.createMap()
    info.putString("version", "1.0")
    info.putInt("build", 4)
    promise.resolve(info)
  }

  @ReactMethod
  fun getKeysReady(promise: Promise) {
    try {
      // Resolves true only when both decoded keys are exactly 32 bytes, which is the size AES-256
      // and this HMAC setup expect. A decode failure rejects with E_KEYS instead.
      promise.resolve(aesKeyBytes.size == 32 && hmacKeyBytes.size == 32)
    } catch (e: Throwable) {
      promise.reject("E_KEYS", e.message, e)
    }
  }

  @ReactMethod
  fun encrypt(plaintextUtf8: String, promise: Promise) {
    try {
      val plaintext = plaintextUtf8.toByteArray(Charsets.UTF_8)
      // A fresh 12-byte IV is drawn on each call, because GCM must not reuse an IV under the same
      // key.
      val iv = ByteArray(12)
      random.nextBytes(iv)
      // The cipher never uses this nonce. It is only returned to the caller and later goes into
      // the signed string in computeSignature.
      val nonce = ByteArray(16)
      random.nextBytes(nonce)

      val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
      aesCipher.init(
        Cipher.ENCRYPT_MODE,
        SecretKeySpec(aesKeyBytes, "AES"),
        GCMParameterSpec(128, iv),
      )
      // doFinal returns the ciphertext followed by the 128-bit tag. For example, a 5-byte
      // plaintext gives 21 bytes: ct is bytes 0–4 and tag is bytes 5–20.
      val ctAndTag = aesCipher.doFinal(plaintext)
      val ct = ctAndTag.copyOfRange(0, ctAndTag.size - 16)
      val tag = ctAndTag.copyOfRange(ctAndTag.size - 16, ctAndTag.size)
      // The timestamp is whole seconds since the epoch, narrowed to Int so the bridge map can hold
      // it.
      val ts = (System.currentTimeMillis() / 1000L).toInt()

      val out = Arguments.createMap()
      out.putInt("v", 1)
      out.putString("iv", android.util.Base64.encodeToString(iv, android.util.Base64.NO_WRAP))
      out.putString("ct", android.util.Base64.encodeToString(ct, android.util.Base64.NO_WRAP))
      out.putString("tag", android.util.Base64.encodeToString(tag, android.util.Base64.NO_WRAP))
      out.putInt("ts", ts)
      out.putString("nonce", android.util.Base64.encodeToString(nonce, android.util.Base64.NO_WRAP))
      promise.resolve(out)
    } catch (e: Throwable) {
      promise.reject("E_ENCRYPT", e.message, e)
    }
  }

  @ReactMethod
  fun decrypt(bundle: ReadableMap, promise: Promise) {
    try {
      val iv = android.util.Base64.decode(bundle.getString("iv"), android.util.Base64.DEFAULT)
      val ct = android.util.Base64.decode(bundle.getString("ct"), android.util.Base64.DEFAULT)
      val tag = android.util.Base64.decode(bundle.getString("tag"), android.util.Base64.DEFAULT)
      // JCE GCM decryption expects the tag appended to the ciphertext, so the two parts are
      // rejoined in the order encrypt split them.
      val combined = ct + tag
      val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
      aesCipher.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(aesKeyBytes, "AES"),
        GCMParameterSpec(128, iv),
      )
      // A changed iv, ct or tag, or a different key, makes doFinal throw. That error is reported
      // as E_DECRYPT rather than returning any plaintext.
      val plain = aesCipher.doFinal(combined)
      promise.resolve(String(plain, Charsets.UTF_8))
    } catch (e: Throwable) {
      promise.reject("E_DECRYPT", e.message, e)
    }
  }

  @ReactMethod
  fun sign(bundle: ReadableMap, promise: Promise) {
    try {
      promise.resolve(computeSignature(bundle))
    } catch (e: Throwable) {
      promise.reject("E_SIGN", e.message, e)
    }
  }

  @ReactMethod
  fun verifySign(bundle: ReadableMap, hexSig: String, promise: Promise) {
    try {
      val expected = computeSignature(bundle)
      // bytesToHex emits lowercase digits, so an uppercase signature from the caller would not
      // match unless it is lowercased first.
      val matches = constantTimeEquals(expected, hexSig.lowercase())
      promise.resolve(matches)
    } catch (e: Throwable) {
      promise.reject("E_VERIFY", e.message, e)
    }
  }

  /**
   * The payload is reduced to SHA-256(iv‖ct‖tag) as 64 hex chars and then joined as
   * "ts.nonce.hex". The nonce is used as its base64 text, not decoded. The result is HMAC-SHA256
   * of that string under the HMAC key, returned as 64 lowercase hex chars.
   */
  private fun computeSignature(bundle: ReadableMap): String {
    val iv = android.util.Base64.decode(bundle.getString("iv"), android.util.Base64.DEFAULT)
    val ct = android.util.Base64.decode(bundle.getString("ct"), android.util.Base64.DEFAULT)
    val tag = android.util.Base64.decode(bundle.getString("tag"), android.util.Base64.DEFAULT)
    val ts = bundle.getInt("ts")
    val nonce = bundle.getString("nonce") ?: throw IllegalArgumentException("nonce missing")
    val md = MessageDigest.getInstance("SHA-256")
    md.update(iv)
    md.update(ct)
    md.update(tag)
    val payloadDigest = md.digest()
    val hexDigest = bytesToHex(payloadDigest)
    val messageStr = "$ts.$nonce.$hexDigest"
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(hmacKeyBytes, "HmacSHA256"))
    val sig = mac.doFinal(messageStr.toByteArray(Charsets.UTF_8))
    return bytesToHex(sig)
  }

  private fun bytesToHex(bytes: ByteArray): String {
    val sb = StringBuilder(bytes.size * 2)
    for (b in bytes) {
      // Masking with 0xFF removes sign extension before the shift. For example, byte 0xA7 (−89)
      // becomes 167, whose high nibble 10 gives 'a' and low nibble 7 gives '7'.
      sb.append(HEX[(b.toInt() and 0xFF) ushr 4])
      sb.append(HEX[b.toInt() and 0x0F])
    }
    return sb.toString()
  }

  /**
   * Differences are OR-ed across every character, so the loop runs the full length whatever the
   * position of the first mismatch. Only unequal lengths return early.
   */
  private fun constantTimeEquals(a: String, b: String): Boolean {
    if (a.length != b.length) return false
    var diff = 0
    for (i in a.indices) {
      diff = diff or (a[i].code xor b[i].code)
    }
    return diff == 0
  }

  companion object {
    private const val UTF8_NAME = "UTF-8"
    private val UTF8 = Charsets.UTF_8

    private val HEX = "0123456789abcdef".toCharArray()
  }
}
