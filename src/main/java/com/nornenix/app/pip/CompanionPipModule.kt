package com.nornenix.app.pip

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.nornenix.app.MainActivity
import java.lang.ref.WeakReference

class CompanionPipModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  init {
    // The most recently constructed module receives all static emits. If it has been collected,
    // events are dropped.
    instance = WeakReference(this)
  }

  override fun getName(): String = "CompanionPip"

  @ReactMethod
  fun setSessionActive(active: Boolean) {
    // Set before the service starts, so the first keep-alive pulse, posted in onCreate, already
    // sees the session as active.
    sessionActive = active
    if (active) {
      CompanionCallService.start(reactApplicationContext)
    } else {
      CompanionCallService.stop(reactApplicationContext)
    }
    (currentActivity as? MainActivity)?.setCompanionSessionActive(active)
  }

  @ReactMethod
  fun canDrawOverlays(promise: Promise) {
    promise.resolve(Settings.canDrawOverlays(reactApplicationContext))
  }

  @ReactMethod
  fun requestOverlayPermission() {
    (currentActivity as? MainActivity)?.suppressNextCompanionWindow()
    val packageName = reactApplicationContext.packageName
    val standardIntent = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:$packageName"),
    )
    val miuiIntent = Intent("miui.intent.action.APP_PERM_EDITOR")
      .setPackage("com.miui.securitycenter")
      .putExtra("extra_pkgname", packageName)
    // The vendor permission editor is used only on a matching manufacturer where it actually
    // resolves. Otherwise the standard overlay settings page opens.
    val intent = if (
      Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) &&
      miuiIntent.resolveActivity(reactApplicationContext.packageManager) != null
    ) {
      miuiIntent
    } else {
      standardIntent
    }
    // NEW_TASK is needed because this starts from the application context, not an activity.
    reactApplicationContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  companion object {
    private const val EVENT_NAME = "CompanionPipModeChanged"
    private const val KEEP_ALIVE_EVENT_NAME = "CompanionPipKeepAlive"
    private const val END_CALL_EVENT_NAME = "CompanionPipEndCallRequested"
    private var instance: WeakReference<CompanionPipModule>? = null
    /**
     * Written by bridge calls and read from the service's main-thread callbacks.
     */
    @Volatile
    private var sessionActive = false

    fun isSessionActive(): Boolean = sessionActive

    /**
     * Unlike the other emitters, this is not gated on sessionActive. Mode changes are delivered
     * even after the session ends.
     */
    fun emitModeChanged(inPictureInPicture: Boolean) {
      val module = instance?.get() ?: return
      val context = module.reactApplicationContext
      if (!context.hasActiveReactInstance()) return
      val params = Arguments.createMap().apply { putBoolean("active", inPictureInPicture) }
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_NAME, params)
    }

    fun emitKeepAlive() {
      val module = instance?.get() ?: return
      if (!sessionActive) return
      val context = module.reactApplicationContext
      if (!context.hasActiveReactInstance()) return
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(KEEP_ALIVE_EVENT_NAME, null)
    }

    fun emitEndCallRequested() {
      val module = instance?.get() ?: return
      if (!sessionActive) return
      val context = module.reactApplicationContext
      if (!context.hasActiveReactInstance()) return
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(END_CALL_EVENT_NAME, null)
    }
  }
}
