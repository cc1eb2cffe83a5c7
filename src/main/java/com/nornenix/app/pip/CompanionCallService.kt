package com.nornenix.app.pip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.nornenix.app.MainActivity
import com.nornenix.app.R
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Starts itself on the main looper in onCreate and stops in onDestroy. The companion helpers let
 * the React side open, hide and stop it.
 */
class CompanionCallService : Service() {
  private val keepAliveHandler = Handler(Looper.getMainLooper())
  /**
   * Reposts itself every KEEP_ALIVE_INTERVAL_MS (5 s) until onDestroy removes it. Each pulse is
   * dropped by emitKeepAlive when no session is active.
   */
  private val keepAlivePulse = object : Runnable {
    override fun run() {
      CompanionPipModule.emitKeepAlive()
      keepAliveHandler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS)
    }
  }
  /**
   * Captured when the service is constructed, not when the overlay opens. Hiding and reshowing the
   * overlay keeps the timer counting from service start.
   */
  private val sessionStartedAtElapsedMs = SystemClock.elapsedRealtime()
  private lateinit var windowManager: WindowManager
  private var floatingView: View? = null
  private var floatingParams: WindowManager.LayoutParams? = null

  override fun onCreate() {
    super.onCreate()
    // Held weakly so the static hideOverlay never keeps a destroyed service alive.
    instance = WeakReference(this)
    windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
    ensureNotificationChannel()
    keepAliveHandler.post(keepAlivePulse)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    try {
      // Must run on every start command because startForegroundService requires a startForeground
      // call. If it is refused, the service stops instead of running in the background.
      startForeground(NOTIFICATION_ID, buildNotification())
    } catch (error: SecurityException) {
      stopSelf()
      // Not sticky, so a killed service is not recreated without an explicit start.
      return START_NOT_STICKY
    }
    if (intent?.action == ACTION_SHOW_OVERLAY) showFloatingWindow()
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    keepAliveHandler.removeCallbacks(keepAlivePulse)
    hideFloatingWindow()
    // Clears only its own registration, so a newer instance registered in onCreate is not wiped.
    if (instance?.get() === this) instance = null
    super.onDestroy()
  }

  private fun showFloatingWindow() {
    // Makes repeated show requests no-ops. Without overlay permission it also returns silently.
    if (floatingView != null) return
    if (!Settings.canDrawOverlays(this)) return

    val root = FrameLayout(this).apply {
      background = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(Color.rgb(18, 16, 27), Color.rgb(27, 22, 39)),
      ).apply {
        cornerRadius = dp(20).toFloat()
        setStroke(dp(1), Color.rgb(54, 45, 72))
      }
      elevation = dp(10).toFloat()
      contentDescription = "语音陪伴进行中，轻触返回萋萋"
      isClickable = true
      isFocusable = true
    }

    val body = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(12), 0, dp(4), 0)
    }
    root.addView(body, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

    body.addView(buildVoiceIndicator(), LinearLayout.LayoutParams(dp(14), dp(18)))
    body.addView(Chronometer(this).apply {
      base = sessionStartedAtElapsedMs
      setTextColor(Color.rgb(248, 245, 255))
      textSize = 16f
      typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
      includeFontPadding = false
      gravity = Gravity.CENTER
      contentDescription = "通话计时"
      start()
    }, LinearLayout.LayoutParams(dp(52), dp(24)).apply { marginStart = dp(7) })
    body.addView(View(this).apply {
      setBackgroundColor(Color.rgb(72, 63, 90))
    }, LinearLayout.LayoutParams(dp(1), dp(18)).apply {
      marginStart = dp(6)
      marginEnd = dp(8)
    })
    body.addView(TextView(this).apply {
      text = "陪伴中"
      setTextColor(Color.rgb(190, 175, 213))
      textSize = 10f
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      includeFontPadding = false
      gravity = Gravity.CENTER_VERTICAL
    }, LinearLayout.LayoutParams(0, dp(24), 1f))
    // This button is clickable, so it consumes its own touches and the root's drag/tap listener
    // never sees them. A hang-up therefore never also returns to the app.
    body.addView(FrameLayout(this).apply {
      contentDescription = "挂断语音"
      isClickable = true
      isFocusable = true
      setOnClickListener {
        hideFloatingWindow()
        CompanionPipModule.emitEndCallRequested()
      }
      addView(FrameLayout(this@CompanionCallService).apply {
        background = GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setColor(Color.rgb(210, 78, 88))
          setStroke(dp(1), Color.rgb(240, 113, 122))
        }
        elevation = dp(2).toFloat()
        addView(ImageView(this@CompanionCallService).apply {
          setImageResource(R.drawable.ic_call_end)
          scaleType = ImageView.ScaleType.CENTER_INSIDE
        }, FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER))
      }, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
    }, LinearLayout.LayoutParams(dp(38), dp(40)))

    val params = WindowManager.LayoutParams(
      dp(180),
      dp(40),
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else {
        @Suppress("DEPRECATION")
        WindowManager.LayoutParams.TYPE_PHONE
      },
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
      PixelFormat.TRANSLUCENT,
    ).apply {
      // With CENTER_HORIZONTAL, x is an offset from screen center and y is measured from the top.
      // The drag clamp relies on this.
      gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
      x = 0
      y = dp(54)
    }

    installDragAndReturnGesture(root, params)
    // Fields are set before addView. On a BadTokenException they are reset, so a later call can
    // retry and mode-changed(true) is emitted only on success.
    floatingView = root
    floatingParams = params
    try {
      windowManager.addView(root, params)
      CompanionPipModule.emitModeChanged(true)
    } catch (_: WindowManager.BadTokenException) {
      floatingView = null
      floatingParams = null
    }
  }

  private fun buildVoiceIndicator(): View {
    return LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      listOf(7, 13, 10, 6).forEachIndexed { index, height ->
        addView(View(this@CompanionCallService).apply {
          background = GradientDrawable().apply {
            cornerRadius = dp(2).toFloat()
            setColor(Color.rgb(164, 119, 255))
          }
        }, LinearLayout.LayoutParams(dp(2), dp(height)).apply {
          if (index > 0) marginStart = dp(2)
        })
      }
    }
  }

  private fun installDragAndReturnGesture(root: View, params: WindowManager.LayoutParams) {
    val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
    var startRawX = 0f
    var startRawY = 0f
    var startX = 0
    var startY = 0
    var moved = false

    // Drag moves the overlay; a tap without movement returns to the app.
    root.setOnTouchListener { view, event ->
      when (event.actionMasked) {
        // Returning true on DOWN is what keeps MOVE and UP events coming to this listener.
        MotionEvent.ACTION_DOWN -> {
          startRawX = event.rawX
          startRawY = event.rawY
          startX = params.x
          startY = params.y
          moved = false
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val deltaX = event.rawX - startRawX
          val deltaY = event.rawY - startRawY
          // Once the slop is exceeded, the gesture stays a drag until the next DOWN, even if the
          // finger returns.
          if (!moved && (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop)) moved = true
          if (moved) {
            // Offsets are measured from the DOWN position, so no error accumulates. Example: 1080
            // px width, 495 px window (180 dp at density 2.75), margin 270, x kept in -270..270.
            val horizontalMargin = (resources.displayMetrics.widthPixels - params.width) / 2
            val maxY = resources.displayMetrics.heightPixels - params.height
            params.x = (startX + deltaX.toInt()).coerceIn(-horizontalMargin, horizontalMargin)
            params.y = (startY + deltaY.toInt()).coerceIn(dp(24), maxY)
            windowManager.updateViewLayout(root, params)
          }
          true
        }
        MotionEvent.ACTION_UP -> {
          if (!moved) {
            // performClick keeps accessibility click handling consistent with the tap.
            view.performClick()
            returnToHeart()
          }
          true
        }
        MotionEvent.ACTION_CANCEL -> true
        else -> false
      }
    }
  }

  private fun returnToHeart() {
    hideFloatingWindow()
    CompanionPipModule.emitModeChanged(false)
    startActivity(Intent(this, MainActivity::class.java).apply {
      // NEW_TASK is required to start an activity from a service. SINGLE_TOP plus CLEAR_TOP brings
      // an existing MainActivity forward instead of stacking a new one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_SINGLE_TOP or
        Intent.FLAG_ACTIVITY_CLEAR_TOP
    })
  }

  private fun hideFloatingWindow() {
    val view = floatingView ?: return
    // Fields are cleared before removal, so a second call (stop, then onDestroy) returns early.
    floatingView = null
    floatingParams = null
    try {
      windowManager.removeView(view)
    } catch (_: IllegalArgumentException) {
      // The view is no longer attached to the window manager.
    }
  }

  private fun buildNotification(): Notification {
    val returnIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across rebuilds. IMMUTABLE is
    // required when targeting Android 12 and later.
    val pendingIntent = PendingIntent.getActivity(
      this,
      0,
      returnIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.notification_icon)
      .setContentTitle(getString(R.string.app_name))
      .setContentText("语音陪伴进行中 · 轻触返回")
      .setContentIntent(pendingIntent)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .build()
  }

  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // After first creation, the system keeps the user-visible importance and sound settings. Later
    // calls only update name and description.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "语音陪伴",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "语音陪伴进行时保持通话连接"
      setSound(null, null)
      enableVibration(false)
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }

  /**
   * Truncates rather than rounds. Example: dp(20) at density 2.75 gives 55.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  companion object {
    private const val CHANNEL_ID = "companion_voice_session"
    private const val NOTIFICATION_ID = 3017
    private const val ACTION_SHOW_OVERLAY = "com.nornenix.app.action.SHOW_COMPANION_OVERLAY"
    private const val KEEP_ALIVE_INTERVAL_MS = 5_000L
    private var instance: WeakReference<CompanionCallService>? = null

    fun start(context: Context) {
      try {
        val intent = Intent(context, CompanionCallService::class.java)
        // Can throw when the app is not allowed to start a foreground service from its current
        // state. The session then simply runs without the service.
        ContextCompat.startForegroundService(context, intent)
      } catch (_: RuntimeException) {
        // Starting the foreground service may be rejected; ignore.
      }
    }

    fun showOverlay(context: Context) {
      try {
        val intent = Intent(context, CompanionCallService::class.java)
          .setAction(ACTION_SHOW_OVERLAY)
        ContextCompat.startForegroundService(context, intent)
      } catch (_: RuntimeException) {
        // Starting the foreground service may be rejected; ignore.
      }
    }

    fun hideOverlay() {
      instance?.get()?.hideFloatingWindow()
    }

    fun stop(context: Context) {
      // Hides directly because stopService destroys the service asynchronously.
      hideOverlay()
      context.stopService(Intent(context, CompanionCallService::class.java))
    }
  }
}
