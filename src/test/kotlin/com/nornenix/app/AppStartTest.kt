/*
 * Smoke-tests start-up under Robolectric: the application object must be a MainApplication, the
 * modules made from its React Native host's packages must be exactly the five listed names, and
 * the manifest must route the push action to one service, HeartPushService.
 */
package com.nornenix.app

import android.content.Intent
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsAndRegistersItsModules() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val context = TestReactContext()
    val names = context.registeredModules.keys
    println("Registered native modules: ${names.joinToString()}")
    assertEquals(
      setOf("HeartCrypto", "HeartPayment", "CompanionPip", "DoubaoVoiceModule", "HeartWechatAuth"),
      names,
    )

    val pushServices = app.packageManager.queryIntentServices(
      Intent("cn.jiguang.user.service.action").setPackage(app.packageName),
      0,
    )
    // single() fails the test when no service, or more than one, answers the action.
    assertEquals("com.nornenix.app.push.HeartPushService", pushServices.single().serviceInfo.name)
  }
}
