/*
 * Drives a WeChat login from React Native through shared preferences. startAuth registers the app
 * id, checks that WeChat is installed, clears any earlier result keys, saves the app id and sends
 * the auth request. consumeAuthResult later reads the stored result keys once and then deletes
 * them.
 */
package com.nornenix.app.wechat

import android.content.Context

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class HeartWechatAuthModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "HeartWechatAuth"

  @ReactMethod
  fun isInstalled(appId: String, promise: Promise) {
    val api = WXAPIFactory.createWXAPI(reactApplicationContext, appId, true)
    // Registration runs first; if it fails, && short-circuits and the promise resolves false
    // without the install check.
    promise.resolve(api.registerApp(appId) && api.isWXAppInstalled)
  }

  @ReactMethod
  fun startAuth(appId: String, state: String, promise: Promise) {
    val api = WXAPIFactory.createWXAPI(reactApplicationContext, appId, true)
    if (!api.registerApp(appId)) {
      promise.reject("E_WECHAT_REGISTER", "微信登录注册失败")
      return
    }

    if (!api.isWXAppInstalled) {
      promise.reject("E_WECHAT_NOT_INSTALLED", "请先安装微信")
      return
    }

    // Clearing old result keys before sending keeps consumeAuthResult from returning an earlier
    // attempt's outcome.
    reactApplicationContext
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_APP_ID, appId)
      .remove(KEY_RESULT_CODE)
      .remove(KEY_AUTH_CODE)
      .remove(KEY_STATE)
      .apply()

    val request = SendAuth.Req().apply {
      scope = "snsapi_userinfo"
      this.state = state
    }

    // This boolean only says whether the request was sent; the login outcome arrives later through
    // consumeAuthResult.
    promise.resolve(api.sendReq(request))
  }

  @ReactMethod
  fun consumeAuthResult(promise: Promise) {
    val preferences = reactApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A missing result code means no finished attempt is stored, so the promise resolves null.
    if (!preferences.contains(KEY_RESULT_CODE)) {
      promise.resolve(null)
      return
    }

    val result = Arguments.createMap().apply {
      putInt("errCode", preferences.getInt(KEY_RESULT_CODE, -1))
      // Code and state are added only when stored, so the map may hold errCode alone.
      preferences.getString(KEY_AUTH_CODE, null)?.let { putString("code", it) }
      preferences.getString(KEY_STATE, null)?.let { putString("state", it) }
    }

    // Removing the keys after reading makes each result readable once, while the app id stays
    // stored.
    preferences.edit().remove(KEY_RESULT_CODE).remove(KEY_AUTH_CODE).remove(KEY_STATE).apply()
    promise.resolve(result)
  }

  companion object {
    const val PREFS = "heart_wechat_auth"
    const val KEY_APP_ID = "app_id"
    const val KEY_RESULT_CODE = "result_code"
    const val KEY_AUTH_CODE = "auth_code"
    const val KEY_STATE = "state"
  }
}
