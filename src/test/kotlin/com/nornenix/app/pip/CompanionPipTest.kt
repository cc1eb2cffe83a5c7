/*
 * Drives the companion call flow under Robolectric. CompanionPipModule starts and stops
 * CompanionCallService, MainActivity's leave and resume hooks open and hide the floating window,
 * and TestReactContext records the events sent to JavaScript. deliverStart plays the system by
 * handing each queued start request to one service controller, and the window is read from the
 * shadow window manager. Checks cover the notification, keep-alive timing, permission screens, and
 * the window's drag, tap, hang-up and hide rules.
 */
package com.nornenix.app.pip

import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.facebook.react.bridge.JavaOnlyMap
import com.nornenix.app.MainActivity
import com.nornenix.app.TestReactContext
import com.nornenix.app.resolved
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CompanionPipTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = TestReactContext()
  private val pip: CompanionPipModule = context.module("CompanionPip")
  // React Native's JS engine can't load here, so MainActivity is built without create().
  private val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)
  /**
   * Built on the first delivered start and reused afterwards, so later starts reach the same
   * instance, as on a device.
   */
  private lateinit var service: ServiceController<CompanionCallService>

  init {
    // Makes the activity the context's current one before any test step runs.
    context.onHostResume(activity.get())
  }

  /** The system's part: delivers the next start request to the (one) service instance. */
  private fun deliverStart(): CompanionCallService {
    // The oldest start request Robolectric recorded; if none was made, intent is null and the test
    // fails on the next line.
    val intent = shadowOf(app).nextStartedService
    assertEquals(CompanionCallService::class.java.name, intent.component!!.className)
    if (!::service.isInitialized) service = Robolectric.buildService(CompanionCallService::class.java, intent).create()
    return service.withIntent(intent).startCommand(0, 1).get()
  }

  private fun floatingWindow(): View? =
    Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views.singleOrNull()

  private fun touch(view: View, action: Int, x: Float, y: Float) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
  }

  private fun modeChanges() = context.named("CompanionPipModeChanged").map { (it as JavaOnlyMap).getBoolean("active") }

  @Test
  fun sessionRunsTheForegroundServiceWithItsNotification() {
    pip.setSessionActive(true)
    val running = deliverStart()
    // Starting a session must bring the service to the foreground with an ongoing notification
    // whose tap opens MainActivity.
    val notification = shadowOf(running).lastForegroundNotification
    assertEquals("萋萋", notification.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val tap = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)

    pip.setSessionActive(false)
    assertEquals(CompanionCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun keepAliveEvery5sWhileActive() {
    pip.setSessionActive(true)
    deliverStart()
    // One keep-alive goes out as soon as the looper runs. Ten more seconds add two, at 5 s and 10
    // s, for a total of 3; after the session ends, 10 seconds add none.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, context.named("CompanionPipKeepAlive").size)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertEquals(3, context.named("CompanionPipKeepAlive").size)
    pip.setSessionActive(false)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertEquals(3, context.named("CompanionPipKeepAlive").size)
  }

  @Test
  fun overlayPermission() {
    // The permission is read again on each call, so the answer follows the setting as it changes.
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, resolved { pip.canDrawOverlays(it) })
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, resolved { pip.canDrawOverlays(it) })

    // Without a vendor match, the request opens the standard overlay settings screen for this
    // package, flagged to start as a new task.
    pip.requestOverlayPermission()
    val standard = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, standard.action)
    assertEquals("package:com.nornenix.app", standard.dataString)
    assertTrue(standard.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // With this manufacturer set, the vendor permission editor is preferred, but only once the
    // package manager resolves its intent; until then the standard screen still opens.
    ShadowBuild.setManufacturer("Xiaomi")
    pip.requestOverlayPermission()
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    val editor = Intent("miui.intent.action.APP_PERM_EDITOR").setPackage("com.miui.securitycenter")
    shadowOf(app.packageManager).addResolveInfoForIntent(editor, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.miui.securitycenter"; name = "PermissionEditor" }
    })
    pip.requestOverlayPermission()
    val vendor = shadowOf(app).nextStartedActivity
    assertEquals("miui.intent.action.APP_PERM_EDITOR", vendor.action)
    assertEquals("com.nornenix.app", vendor.getStringExtra("extra_pkgname"))
  }

  @Test
  fun floatingCallWindow() {
    ShadowSettings.setCanDrawOverlays(true)
    pip.setSessionActive(true)
    deliverStart()

    // Right after asking for the overlay permission, leaving the app opens no window.
    pip.requestOverlayPermission()
    // Drops the settings screen the request started, so the later check for a started activity
    // sees only what the tap opens.
    shadowOf(app).clearNextStartedActivities()
    // This first leave after the request is the suppressed one, so no start request for the
    // service is queued.
    activity.userLeaving()
    assertNull(shadowOf(app).nextStartedService)

    // The next leave is not suppressed; once the window is up, one mode change with active true
    // has been sent.
    activity.userLeaving()
    deliverStart()
    val window = floatingWindow()!!
    assertEquals(listOf(true), modeChanges())

    // A drag moves it, kept within the screen (320 x 470 px here; the window is 180 x 40).
    touch(window, MotionEvent.ACTION_DOWN, 100f, 100f)
    // The finger moves 500 px right and 100 px down from where it went down; the asserted x and y
    // are where the window ends after being kept on screen.
    touch(window, MotionEvent.ACTION_MOVE, 600f, 200f)
    touch(window, MotionEvent.ACTION_UP, 600f, 200f)
    val params = window.layoutParams as WindowManager.LayoutParams
    assertEquals(70, params.x)
    assertEquals(154, params.y)
    touch(window, MotionEvent.ACTION_DOWN, 100f, 100f)
    // A 1000 px upward move goes far past the edge, and y stops at 24 instead.
    touch(window, MotionEvent.ACTION_MOVE, 100f, -900f)
    // Checked before the UP, so the window follows the finger during the move, not only on
    // release.
    assertEquals(24, params.y)
    touch(window, MotionEvent.ACTION_UP, 100f, -900f)
    assertTrue(floatingWindow() != null)
    assertNull(shadowOf(app).nextStartedActivity)

    // A tap returns to the app.
    touch(window, MotionEvent.ACTION_DOWN, 100f, 100f)
    // DOWN and UP at the same spot with no move between them count as a tap, not a drag.
    touch(window, MotionEvent.ACTION_UP, 100f, 100f)
    assertNull(floatingWindow())
    assertEquals(listOf(true, false), modeChanges())
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    // The red button asks JavaScript to hang up.
    activity.userLeaving()
    deliverStart()
    val hangUp = ArrayList<View>()
    floatingWindow()!!.findViewsWithText(hangUp, "挂断语音", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    hangUp.single().performClick()
    assertNull(floatingWindow())
    assertEquals(1, context.named("CompanionPipEndCallRequested").size)

    // Coming back to the app hides it.
    activity.userLeaving()
    deliverStart()
    assertTrue(floatingWindow() != null)
    // The rest of onResume needs the React host that create() would have set up.
    runCatching { activity.resume() }
    // The window is gone even though resume threw, because MainActivity hides the overlay before
    // calling super.onResume.
    assertNull(floatingWindow())

    // No window without the overlay permission.
    ShadowSettings.setCanDrawOverlays(false)
    // The service is still asked to start, but with the permission off it attaches no window.
    activity.userLeaving()
    deliverStart()
    assertNull(floatingWindow())

    // Ending the session hides it.
    ShadowSettings.setCanDrawOverlays(true)
    activity.userLeaving()
    deliverStart()
    assertTrue(floatingWindow() != null)
    pip.setSessionActive(false)
    assertNull(floatingWindow())
  }
}
