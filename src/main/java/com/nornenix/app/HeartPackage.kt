/*
 * Supplies React Native with the app's own native code. createNativeModules builds one instance of
 * each of five modules, each given the context passed in, and createViewManagers contributes no
 * views. MainApplication's host lists this package after MainReactPackage, and AppStartTest
 * expects exactly these five module names.
 */
package com.nornenix.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.nornenix.app.crypto.CryptoModule
import com.nornenix.app.payment.HeartPaymentModule
import com.nornenix.app.pip.CompanionPipModule
import com.nornenix.app.voice.DoubaoVoiceModule
import com.nornenix.app.wechat.HeartWechatAuthModule

/**
 * The app's own native modules, registered with React Native by MainApplication.
 */
class HeartPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      CryptoModule(reactContext),
      HeartPaymentModule(reactContext),
      CompanionPipModule(reactContext),
      DoubaoVoiceModule(reactContext),
      HeartWechatAuthModule(reactContext),
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
