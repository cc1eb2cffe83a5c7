package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in for JPush's Android SDK, which no registry here serves: a plain Service that lets the
 * app's push service (com.nornenix.app.push.HeartPushService) build and be registered. The real
 * SDK's JCommonService does the push work.
 */
open class JCommonService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null
}
