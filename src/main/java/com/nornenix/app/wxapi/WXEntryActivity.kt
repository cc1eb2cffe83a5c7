/*
 * Receives WeChat's sign-in reply. onCreate builds the SDK handle with the app id stored under
 * HeartWechatAuthModule's preference keys, hands it the launching intent to route to onReq or
 * onResp, then finishes straight away. onResp keeps only sign-in responses and writes their result
 * code, auth code and state to those same preferences.
 */
package com.nornenix.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.nornenix.app.wechat.HeartWechatAuthModule
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat hands its sign-in answer here; it is saved for HeartWechatAuthModule.consumeAuthResult.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val appId = getSharedPreferences(HeartWechatAuthModule.PREFS, MODE_PRIVATE)
      .getString(HeartWechatAuthModule.KEY_APP_ID, null)
    WXAPIFactory.createWXAPI(this, appId, true).handleIntent(intent, this)
    finish()
  }

  override fun onReq(req: BaseReq) = Unit

  override fun onResp(resp: BaseResp) {
    if (resp !is SendAuth.Resp) return
    // apply() updates the in-memory preferences at once and writes to disk later; a null code or
    // state removes its key.
    getSharedPreferences(HeartWechatAuthModule.PREFS, MODE_PRIVATE)
      .edit()
      .putInt(HeartWechatAuthModule.KEY_RESULT_CODE, resp.errCode)
      .putString(HeartWechatAuthModule.KEY_AUTH_CODE, resp.code)
      .putString(HeartWechatAuthModule.KEY_STATE, resp.state)
      .apply()
  }
}
