/*
 * Robolectric tests for the WeChat sign-in and payment modules, obtained from a test React
 * context. Each test first calls a module while no WeChat package is present, then installs a fake
 * WeChat package and replays WeChat's reply through the SDK's MMessageActV2 channel into the app's
 * entry activity. The answer helper takes the intent that channel starts and builds the activity
 * from it, so the entry activity's handling runs as it would on a device. Outcomes are read
 * through the resolved, rejected and settle helpers.
 */
package com.nornenix.app.wxapi

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.facebook.react.bridge.JavaOnlyMap
import com.nornenix.app.TestReactContext
import com.nornenix.app.payment.HeartPaymentModule
import com.nornenix.app.rejected
import com.nornenix.app.resolved
import com.nornenix.app.settle
import com.nornenix.app.wechat.HeartWechatAuthModule
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WechatTest {
  private val context = TestReactContext()
  private val auth: HeartWechatAuthModule = context.module("HeartWechatAuth")
  private val payment: HeartPaymentModule = context.module("HeartPayment")

  /** Stands in for WeChat: its package, signed with the certificate the SDK checks for. */
  private fun installWeChat() {
    // The certificate is read by reflection from the SDK's private static field, so the fake
    // package follows whatever value this SDK build carries instead of a hard-coded copy.
    val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
      .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.tencent.mm"
      @Suppress("DEPRECATION")
      signatures = arrayOf(Signature(certificate))
      applicationInfo = ApplicationInfo().apply {
        packageName = "com.tencent.mm"
        metaData = Bundle().apply {
          putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.StandInPayEntry")
        }
      }
    })
  }

  /** Hands WeChat's answer to the app's entry activity the way the SDK's channel does. */
  private fun <T : Activity> answer(resp: BaseResp, entry: Class<T>): T {
    val bundle = Bundle().apply {
      resp.toBundle(this)
      putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    }
    MMessageActV2.send(context, MMessageActV2.Args().apply {
      targetPkgName = context.packageName
      targetClassName = entry.name
      content = "weixin://answer"
      this.bundle = bundle
    })
    // Robolectric does not start activities itself, so the intent is taken from the shadow
    // application, and the assertion proves the send targeted the requested entry class.
    val intent = shadowOf(context.applicationContext as android.app.Application).nextStartedActivity
    assertEquals(entry.name, intent.component!!.className)
    // create() runs onCreate, where the entry activity handles the intent; the callers then check
    // that it finished itself.
    return Robolectric.buildActivity(entry, intent).create().get()
  }

  @Test
  fun isInstalledChecksForWeChat() {
    assertEquals(false, resolved { auth.isInstalled("wx-app", it) })
    installWeChat()
    // The same app id gives true only after the fake package is installed, so the result follows
    // the package's presence.
    assertEquals(true, resolved { auth.isInstalled("wx-app", it) })
  }

  @Test
  fun signInAnswerIsConsumedOnce() {
    assertEquals("E_WECHAT_REGISTER", rejected { auth.startAuth("wx-app", "s1", it) })
    installWeChat()
    // Seeds a stale result code of -2; startAuth must clear it, because the following consume is
    // expected to return null rather than this leftover.
    context.getSharedPreferences(HeartWechatAuthModule.PREFS, Context.MODE_PRIVATE).edit()
      .putInt(HeartWechatAuthModule.KEY_RESULT_CODE, -2).apply()
    assertEquals(true, resolved { auth.startAuth("wx-app", "s1", it) })
    assertNull(resolved { auth.consumeAuthResult(it) })

    val entry = answer(SendAuth.Resp().apply { errCode = 0; code = "auth-code"; state = "s1" }, WXEntryActivity::class.java)
    assertTrue(entry.isFinishing)
    val result = resolved { auth.consumeAuthResult(it) } as JavaOnlyMap
    assertEquals(0, result.getInt("errCode"))
    assertEquals("auth-code", result.getString("code"))
    assertEquals("s1", result.getString("state"))
    // A second consume returns null, so each answer is handed out once.
    assertNull(resolved { auth.consumeAuthResult(it) })
  }

  @Test
  fun weChatPayLaunchesAndItsAnswerUsesTheSavedAppId() {
    val order = JavaOnlyMap.of(
      "appId", "wx-pay", "partnerId", "p1", "prepayId", "pp1", "nonceStr", "n1",
      "timeStamp", "1700000000", "package", "Sign=WXPay", "sign", "sig",
    )
    assertEquals("E_WXPAY_REGISTER", rejected { payment.launchWeChat(order, it) })
    installWeChat()
    // Each pair breaks one field, sign as null and prepayId as a blank string, and the rejection
    // message must end with that field's name. deepClone leaves the original order intact for the
    // successful launch below.
    for ((key, value) in listOf("sign" to null, "prepayId" to " ")) {
      val broken = JavaOnlyMap.deepClone(order).apply { if (value == null) putNull(key) else putString(key, value) }
      val settled = settle { payment.launchWeChat(broken, it) }
      assertEquals("E_WXPAY", settled.args[0])
      assertTrue(settled.args[1] as String, (settled.args[1] as String).endsWith(key))
    }

    val launched = resolved { payment.launchWeChat(order, it) } as JavaOnlyMap
    assertEquals(true, launched.getBoolean("launched"))
    assertEquals(
      "wx-pay",
      context.getSharedPreferences("heart_payment_ui", Context.MODE_PRIVATE).getString("wxpay_app_id", null),
    )
    // CALLS_REAL_METHODS keeps the factory working while Mockito records calls. The verify proves
    // the pay entry activity created its API with the "wx-pay" id saved at launch, since the
    // answer itself sets no app id.
    mockStatic(WXAPIFactory::class.java, CALLS_REAL_METHODS).use { factory ->
      val entry = answer(PayResp().apply { errCode = 0 }, WXPayEntryActivity::class.java)
      factory.verify { WXAPIFactory.createWXAPI(entry, "wx-pay", true) }
      assertTrue(entry.isFinishing)
    }
  }
}
