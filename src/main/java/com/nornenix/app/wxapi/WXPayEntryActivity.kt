/*
 * Gives WeChat's payment callback an activity to land on. onCreate reads the app id saved as
 * "wxpay_app_id" in the "heart_payment_ui" preferences, lets the SDK handle the incoming intent
 * and finishes; both handler callbacks do nothing, so no payment result is kept here.
 */
package com.nornenix.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat returns here after a payment that HeartPaymentModule.launchWeChat started.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val appId = getSharedPreferences("heart_payment_ui", MODE_PRIVATE).getString("wxpay_app_id", null)
    WXAPIFactory.createWXAPI(this, appId, true).handleIntent(intent, this)
    finish()
  }

  override fun onReq(req: BaseReq) = Unit

  override fun onResp(resp: BaseResp) = Unit
}
