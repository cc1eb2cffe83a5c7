/*
 * Exposes payment entry points to JavaScript as "HeartPayment". The Apple methods answer with
 * fixed empty or negative results or a platform rejection. launchWeChat validates its parameters,
 * checks that WeChat is registered and installed, records the app id in private preferences and
 * sends a PayReq. launchAlipay runs the blocking Alipay SDK call on a worker thread and settles
 * the promise back on the UI thread.
 */
package com.nornenix.app.payment

import android.content.Context
import com.alipay.sdk.app.PayTask
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class HeartPaymentModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "HeartPayment"

  @ReactMethod
  fun getStoreProducts(productIds: ReadableArray, promise: Promise) {
    // Resolves an empty list without reading productIds.
    promise.resolve(Arguments.createArray())
  }

  @ReactMethod
  fun purchaseApple(productId: String, userId: String, promise: Promise) {
    promise.reject("E_PLATFORM", "Apple 支付仅可在 iOS 使用")
  }

  @ReactMethod
  fun getUnfinishedAppleTransactions(userId: String, promise: Promise) {
    promise.resolve(Arguments.createArray())
  }

  @ReactMethod
  fun finishApple(transactionId: String, promise: Promise) {
    // Always resolves false, whatever transaction id is passed.
    promise.resolve(false)
  }

  @ReactMethod
  fun launchWeChat(params: ReadableMap, promise: Promise) {
    try {
      // required throws IllegalStateException for a missing or blank field, which the catch below
      // reports as E_WXPAY.
      val appId = required(params, "appId")
      val api = WXAPIFactory.createWXAPI(reactApplicationContext, appId, true)
      if (!api.registerApp(appId)) {
        promise.reject("E_WXPAY_REGISTER", "微信支付注册失败")
        return
      }
      if (!api.isWXAppInstalled) {
        promise.reject("E_WXPAY_NOT_INSTALLED", "请先安装微信")
        return
      }
      // The app id is saved only after registration and the install check both pass, and before
      // the request is sent.
      reactApplicationContext
        .getSharedPreferences("heart_payment_ui", Context.MODE_PRIVATE)
        .edit()
        .putString("wxpay_app_id", appId)
        .apply()

      val req = PayReq().apply {
        this.appId = appId
        partnerId = required(params, "partnerId")
        prepayId = required(params, "prepayId")
        nonceStr = required(params, "nonceStr")
        timeStamp = required(params, "timeStamp")
        packageValue = required(params, "package")
        sign = required(params, "sign")
      }
      promise.resolve(Arguments.createMap().apply {
        // "launched" reflects whether sendReq handed the request to WeChat, not whether the
        // payment succeeded.
        putBoolean("launched", api.sendReq(req))
      })
    } catch (e: Exception) {
      promise.reject("E_WXPAY", e.message, e)
    }
  }

  @ReactMethod
  fun launchAlipay(orderString: String, promise: Promise) {
    // The activity is read once on the calling thread, and a null activity rejects before any
    // thread starts.
    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_ALIPAY_ACTIVITY", "当前页面无法调起支付宝")
      return
    }
    // payV2 blocks until the Alipay flow finishes, so it runs on a new thread, and both outcomes
    // are posted back through runOnUiThread.
    Thread {
      try {
        val result = PayTask(activity).payV2(orderString, true)
        val map = Arguments.createMap().apply {
          putBoolean("launched", true)
          // resultStatus is passed through as the SDK returned it, while launched is true whenever
          // payV2 returns, including for cancelled or failed payments.
          putString("resultStatus", result["resultStatus"])
        }
        activity.runOnUiThread {
          promise.resolve(map)
        }
      } catch (e: Exception) {
        activity.runOnUiThread {
          promise.reject("E_ALIPAY", e.message, e)
        }
      }
    }.start()
  }

  private fun required(params: ReadableMap, key: String): String {
    // A value passes only if the key exists, is not null and is not blank. For example, "  " fails
    // the check with a message naming the key.
    val value = if (params.hasKey(key) && !params.isNull(key)) params.getString(key) else null
    check(!value.isNullOrBlank()) { "支付参数缺失：$key" }
    return value
  }
}
